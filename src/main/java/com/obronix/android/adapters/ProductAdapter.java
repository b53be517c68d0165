/*
 * Renders Product entries as RecyclerView cards using the product layout. Each card gets an image,
 * a discount badge, the name, a star rating and the price. A tap on a card opens ProductActivity
 * for that product. The list arrives through setItems or the public products field, and
 * getItemCount reads its size.
 */
package com.obronix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.activities.ProductActivity;
import com.obronix.android.model.Product;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    private static final String TAG = ProductAdapter.class.getSimpleName();
    /**
     * These fields are public, so other code can replace the context or the list directly instead
     * of through the constructor and setItems.
     */
    public Context context;
    public ArrayList<Product> products = new ArrayList<>();
    private double latitude = 0.0;
    private double longitude = 0.0;

    public ProductAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the reference to the caller's list, and no change notification is sent here.
     */
    public void setItems(ArrayList<Product> products) {
        this.products = products;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Only a position inside the list is bound. Any other position leaves the holder showing
        // what it held before.
        if(position >= 0 && products.size() > position) {
            Product product = products.get(position);

            // The same placeholder image covers both the loading state and failure, and the 30000
            // millisecond timeout caps the Glide request.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .dontTransform();

            Glide.with(context)
                    .load(product.image)
                    .apply(requestOptions.timeout(30000))
                    .into(holder.imageView);

            // The badge is visible only for a positive featured price. Its text is the discount
            // rounded down: price 200000 with featured price 150000 gives 100 - 75 = 25, shown as
            // %25, and a 33.3 discount shows as %33.
            holder.badgeText.setVisibility(product.featured_price > 0 ? View.VISIBLE : View.GONE);
            // discount percentage of the featured price against the regular price
            holder.badgeText.setText(StringUtils.toPersianDigits("%" + (int)Math.floor(100 - 100.0 * product.featured_price / product.price)));
            holder.nameText.setText(product.name);
            // The stored rating is multiplied by 5 for the bar, so 0.8 shows as 4 stars and 1.0 as
            // 5.
            holder.ratingBar.setRating((float) product.rating * 5);
            // The featured price is shown when it is positive, otherwise the regular price. With
            // price 200000 and featured price 150000, the number 150000 is grouped with commas,
            // turned into Persian digits and put in place of #PRICE# in template_price.
            holder.priceText.setText(context.getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((product.featured_price > 0 ? product.featured_price : product.price) + "", ","))));

            // The handler is attached to the card layout rather than the whole item view, and it
            // passes product.id as the "id" extra.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("id", product.id);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Public fields expose each card's views, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout cardView;
        public TextViewPlus badgeText;
        public TextViewPlus nameText;
        public TextViewPlus priceText;
        public RoundedImageView imageView;
        public AppCompatRatingBar ratingBar;

        public ViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card);
            this.badgeText = itemView.findViewById(R.id.badge);
            this.nameText = itemView.findViewById(R.id.name);
            this.priceText = itemView.findViewById(R.id.price);
            this.imageView = itemView.findViewById(R.id.image);
            this.ratingBar = itemView.findViewById(R.id.rating);
        }
    }
}

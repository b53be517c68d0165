/*
 * Builds ViewPager pages from Product entries, filling each page the same way as a product card.
 * instantiateItem inflates and fills a page, adds it to the pager and returns the view itself as
 * the page key. isViewFromObject matches on that identity, and destroyItem removes the same view.
 * Pages are never reused, so each instantiation inflates the layout and loads its image anew.
 */
package com.obronix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.activities.ProductActivity;
import com.obronix.android.model.Product;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ProductPagerAdapter extends PagerAdapter {

    private static final String TAG = ProductPagerAdapter.class.getCanonicalName();
    private final Context context;
    private ArrayList<Product> products = new ArrayList<>();

    public ProductPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list by reference without telling the pager, so getCount changes only when the
     * pager next asks for it.
     */
    public void setItems(ArrayList<Product> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // The layout is inflated with no parent, so the root layout parameters from the XML are
        // not applied. The view is attached to the pager further down.
        View convertView = LayoutInflater.from(context).inflate(R.layout.product, null);

        View cardView = convertView.findViewById(R.id.card);
        TextViewPlus badgeText = convertView.findViewById(R.id.badge);
        TextViewPlus nameText = convertView.findViewById(R.id.name);
        TextViewPlus priceText = convertView.findViewById(R.id.price);
        RoundedImageView imageView = convertView.findViewById(R.id.image);
        RatingBar ratingBar = convertView.findViewById(R.id.rating);
        Product product = products.get(position);

        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .dontTransform();

        Glide.with(context)
                .load(product.image)
                .apply(requestOptions.timeout(30000))
                .into(imageView);

        // The badge shows only for a positive featured_price. Its number is the discount rounded
        // down, so a featured price of 90000 against 120000 gives 100 - 75 = 25, shown as %25 in
        // Persian digits.
        badgeText.setVisibility(product.featured_price > 0 ? View.VISIBLE : View.GONE);
        // discount percentage of the featured price against the regular price
        badgeText.setText(StringUtils.toPersianDigits("%" + (int)Math.floor(100 - 100.0 * product.featured_price / product.price)));
        nameText.setText(product.name);
        // The rating is multiplied by 5 for the bar, so 0.6 fills 3 stars.
        ratingBar.setRating((float) product.rating * 5);
        // The featured price is shown when it is positive, otherwise the regular price. The number
        // is comma grouped, put in Persian digits and placed in template_price.
        priceText.setText(context.getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((product.featured_price > 0 ? product.featured_price : product.price) + "", ","))));

        // The tap passes product.id as the "id" extra and starts ProductActivity.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtra("id", product.id);
                context.startActivity(intent);
            }
        });

        ((ViewPager) container).addView(convertView, 0);

        // The view was added at index 0 of the pager just above. Returning the view itself makes
        // it the key object that isViewFromObject compares and destroyItem removes.
        return convertView;
    }

    /**
     * Detaches the page view that instantiateItem returned and keeps nothing for reuse.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // An identity match is enough because the key object is the page view itself.
        return view == object;
    }
}

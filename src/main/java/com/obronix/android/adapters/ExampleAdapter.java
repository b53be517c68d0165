/*
 * Binds RecyclerView rows for Example items: image, discount badge, name, instructor, shortened
 * description and price. Tapping a row opens ExampleActivity with that example's id. Holders look
 * up the six child views once, and onBindViewHolder sets every text on each bind, so a recycled
 * row keeps nothing from its previous item.
 */
package com.obronix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.activities.ExampleActivity;
import com.obronix.android.model.Example;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ExampleAdapter extends RecyclerView.Adapter<ExampleAdapter.ViewHolder> {
    private static final String TAG = ExampleAdapter.class.getCanonicalName();
    private final Context context;
    private ArrayList<Example> examples = new ArrayList<>();

    public ExampleAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<Example> examples) {
        this.examples = examples;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.example, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final Example example = examples.get(position);

        Glide.with(this.context)
                .load(example.image)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .dontTransform()
                        .timeout(30000))
                .into(viewHolder.imageView);
        // The badge is visible only when the item has a positive featured price.
        viewHolder.badgeText.setVisibility(example.featured_price > 0 ? View.VISIBLE : View.GONE);
        // The discount is 100 minus featured_price as a percentage of price, floored. For a price
        // of 200 and a featured price of 150 that is floor(100 - 75) = 25, shown as %25. The text
        // is set even while the badge is hidden.
        viewHolder.badgeText.setText(StringUtils.toPersianDigits("%" + (int)Math.floor(100 - 100.0 * example.featured_price / example.price)));
        viewHolder.nameText.setText(example.name);
        // The empty text in the else branch clears an instructor name left over from the row's
        // previous item.
        if (example.instructorObject != null)
            viewHolder.instructorText.setText(MemberUtils.getProfileName(example.instructorObject.username, example.instructorObject.first_name, example.instructorObject.last_name));
        else
            viewHolder.instructorText.setText("");
        // The description is shortened by getSummary with a limit of 20 and an ellipsis as the
        // suffix.
        viewHolder.descriptionText.setText(CustomFunctions.getSummary(example.description, 20, "\u2026"));
        // Shows the featured price when it is positive and the regular price otherwise,
        // comma-grouped, digit-converted and put in place of #PRICE# in the template.
        viewHolder.priceText.setText(context.getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((example.featured_price > 0 ? example.featured_price : example.price) + "", ","))));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ExampleActivity.class);

                intent.putExtra("id", example.id);

                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return examples.size();
    }

    /**
     * Holds the six child views so that each bind only sets their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView imageView;
        private final TextViewPlus badgeText;
        private final TextViewPlus nameText;
        private final TextViewPlus descriptionText;
        private final TextViewPlus priceText;
        private final TextViewPlus instructorText;

        public ViewHolder(@NonNull View view) {
            super(view);

            imageView = view.findViewById(R.id.image);
            badgeText = view.findViewById(R.id.badge);
            nameText = view.findViewById(R.id.name);
            descriptionText = view.findViewById(R.id.description);
            priceText = view.findViewById(R.id.price);
            instructorText = view.findViewById(R.id.instructor);
        }
    }
}

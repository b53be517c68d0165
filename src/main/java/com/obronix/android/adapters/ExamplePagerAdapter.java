/*
 * Builds one ViewPager page per Example from the same layout and with the same rules that
 * ExampleAdapter uses for rows: discount badge, instructor, shortened description and price.
 * Tapping a page opens ExampleActivity with the example's id. Pages are inflated anew in
 * instantiateItem, added to the pager and removed in destroyItem. The View itself serves as each
 * page's key object.
 */
package com.obronix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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

public class ExamplePagerAdapter extends PagerAdapter {
    private static final String TAG = ExamplePagerAdapter.class.getCanonicalName();
    private final Context context;
    private ArrayList<Example> examples = new ArrayList<>();

    public ExamplePagerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<Example> examples) {
        this.examples = examples;
    }

    @Override
    public int getCount() {
        return examples.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new view is inflated for every page with no reuse, so no page keeps values from an
        // earlier item.
        View view = LayoutInflater.from(this.context).inflate(R.layout.example, null);
        final RoundedImageView imageView = view.findViewById(R.id.image);
        final TextViewPlus badgeText = view.findViewById(R.id.badge);
        final TextViewPlus nameText = view.findViewById(R.id.name);
        final TextViewPlus descriptionText = view.findViewById(R.id.description);
        final TextViewPlus priceText = view.findViewById(R.id.price);
        final TextViewPlus instructorText = view.findViewById(R.id.instructor);
        final Example example = examples.get(position);

        Glide.with(this.context)
                .load(example.image)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .dontTransform()
                        .timeout(30000))
                .into(imageView);
        badgeText.setVisibility(example.featured_price > 0 ? View.VISIBLE : View.GONE);
        // The discount percentage is floored: a price of 80000 with a featured price of 60000
        // gives floor(100 - 75) = 25, shown as %25.
        badgeText.setText(StringUtils.toPersianDigits("%" + (int)Math.floor(100 - 100.0 * example.featured_price / example.price)));
        nameText.setText(example.name);
        // With no instructor, the text is left as the freshly inflated layout defines it, since
        // the view is never reused.
        if (example.instructorObject != null)
            instructorText.setText(MemberUtils.getProfileName(example.instructorObject.username, example.instructorObject.first_name, example.instructorObject.last_name));
        descriptionText.setText(CustomFunctions.getSummary(example.description, 20, "\u2026"));
        // A positive featured_price replaces the price before grouping, digit conversion and
        // substitution into the template.
        priceText.setText(context.getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((example.featured_price > 0 ? example.featured_price : example.price) + "", ","))));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ExampleActivity.class);

                intent.putExtra("id", example.id);

                ExamplePagerAdapter.this.context.startActivity(intent);
            }
        });

        ((ViewPager) container).addView(view, 0);

        return view;
    }

    /**
     * The page view is only removed and never cached, so the next visit to this position inflates
     * a new view.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}

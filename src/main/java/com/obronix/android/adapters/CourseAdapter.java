/*
 * Supplies ViewPager pages, one per Course. Each page is inflated fresh in instantiateItem and
 * removed in destroyItem. A page shows the course image, badge, rating, hours, view count with
 * instructor, name and price, with digits passed through StringUtils. Tapping a page opens
 * CourseActivity with the course id. setItems only swaps the list reference, so the pager shows
 * new data only after notifyDataSetChanged is called.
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
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.model.Course;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class CourseAdapter extends PagerAdapter {
    private static final String TAG = CourseAdapter.class.getCanonicalName();
    private final Context context;
    /**
     * Starts empty, so getCount returns 0 before setItems is called.
     */
    private ArrayList<Course> courses = new ArrayList<>();

    public CourseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object itself, so changes made to it later appear the next time a
     * page is built.
     */
    public void setItems(ArrayList<Course> courses) {
        this.courses = courses;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View as its key object, so an identity comparison
        // matches a page to its key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with no parent, because addView below attaches the page to the pager.
        View view = LayoutInflater.from(this.context).inflate(R.layout.course, null);
        final RoundedImageView imageView = view.findViewById(R.id.image);
        final TextViewPlus badgeText = view.findViewById(R.id.badge);
        final TextViewPlus ratingText = view.findViewById(R.id.rating);
        final TextViewPlus timeText = view.findViewById(R.id.time);
        final TextViewPlus descriptionText = view.findViewById(R.id.description);
        final TextViewPlus nameText = view.findViewById(R.id.name);
        final TextViewPlus priceText = view.findViewById(R.id.price);
        final Course course = courses.get(position);

        // Glide loads the image asynchronously with a 30000 ms timeout and shows the placeholder
        // both while loading and on failure.
        Glide.with(this.context)
                .load(course.image)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .dontTransform()
                        .timeout(30000))
                .into(imageView);
        // An empty badge string sets the badge to GONE, which hides it and frees its space.
        badgeText.setVisibility(course.badge.length() > 0 ? View.VISIBLE : View.GONE);
        badgeText.setText(course.badge);
        ratingText.setText(StringUtils.toPersianDigits(course.rating + ""));
        // Integer division by 3600 turns the length, taken in seconds, into whole hours: 5400
        // gives 1.
        timeText.setText(StringUtils.toPersianDigits((course.length / 3600) + " \u0633\u0627\u0639\u062a"));
        // The view count is grouped with commas before digit conversion, so 12345 becomes 12,345.
        // The bullet and the instructor's profile name are added only when an instructor object is
        // present.
        descriptionText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber(course.views + "", ",")) + " \u0628\u0627\u0632\u062f\u06cc\u062f" + (course.instructorObject != null ? " \u2022 " + MemberUtils.getProfileName(course.instructorObject.username, course.instructorObject.first_name, course.instructorObject.last_name) : ""));
        nameText.setText(course.name);
        // A positive featured_price replaces the regular price. The chosen number is
        // comma-grouped, digit-converted and put in place of #PRICE# in the template string.
        priceText.setText(context.getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((course.featured_price > 0 ? course.featured_price : course.price) + "", ","))));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CourseActivity.class);

                intent.putExtra("id", course.id);

                CourseAdapter.this.context.startActivity(intent);
            }
        });

        ((ViewPager) container).addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}

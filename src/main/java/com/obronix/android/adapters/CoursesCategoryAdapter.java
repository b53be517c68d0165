/*
 * Binds one RecyclerView row per CoursesCategory, showing its image and name. Tapping a row opens
 * CoursesCategoryActivity with that category's id. Rows are inflated once per ViewHolder and
 * rebound as they scroll back into view. setItems swaps the list reference and leaves notifying
 * the adapter to the caller.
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
import com.obronix.android.activities.CoursesCategoryActivity;
import com.obronix.android.model.CoursesCategory;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class CoursesCategoryAdapter extends RecyclerView.Adapter<CoursesCategoryAdapter.ViewHolder> {
    private static final String TAG = CoursesCategoryAdapter.class.getCanonicalName();
    private final Context context;
    private ArrayList<CoursesCategory> categories = new ArrayList<>();

    public CoursesCategoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<CoursesCategory> categories) {
        this.categories = categories;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot set to false gives the row the parent's
        // layout params and leaves attaching it to RecyclerView.
        final View view = LayoutInflater.from(this.context).inflate(R.layout.courses_category, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CoursesCategory category = categories.get(position);

        // Glide targets the holder's ImageView, so on a recycled row this request replaces the one
        // from the row's previous item.
        Glide.with(this.context)
                .load(category.image)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .dontTransform()
                        .timeout(30000))
                .into(holder.imageView);
        holder.nameText.setText(category.name);

        // A new listener is set on every bind and captures this position's category, so a recycled
        // row opens the category it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CoursesCategoryActivity.class);

                intent.putExtra("id", category.id);

                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Holds the two child views so that binding does not repeat the findViewById lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView imageView;
        private final TextViewPlus nameText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            nameText = itemView.findViewById(R.id.name);
        }
    }
}

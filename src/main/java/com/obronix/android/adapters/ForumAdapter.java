/*
 * Binds a list of Forum entries to rows of the forum layout inside a RecyclerView. The owner
 * supplies the list through setItems and, optionally, a Listener through setListener.
 * onBindViewHolder reads one Forum per position, loads the author image with Glide, fills the text
 * views and wires row and vote taps back to the listener with the bound position. ViewHolder looks
 * up each child view once when a row is created, so binding only sets values.
 */
package com.obronix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.model.Forum;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ForumAdapter extends RecyclerView.Adapter<ForumAdapter.ViewHolder> {

    /**
     * Callbacks keyed by adapter position. isClickable is asked on every bind and decides whether
     * the whole row gets a tap handler. The two thumbs callbacks fire from taps on the containers
     * that hold the vote counts.
     */
    public interface Listener {
        void onClickListener(int position);
        boolean isClickable(int position);
        void onThumbsUpClickListener(int position);
        void onThumbsDownClickListener(int position);
    }

    private static final String TAG = ForumAdapter.class.getCanonicalName();
    private final Context context;
    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    private ArrayList<Forum> forums = new ArrayList<>();
    private Listener listener = null;

    public ForumAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, not a copy, and sends no change notification, so the caller
     * refreshes the RecyclerView after replacing it. The list must not be null, because
     * getItemCount calls size on it.
     */
    public void setItems(ArrayList<Forum> forums) {
        this.forums =forums;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.forum, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Forum forum = forums.get(position);

        // The default profile image is shown both while the author image loads and when loading
        // fails, and dontTransform stops Glide from applying transformations to the loaded image.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.profile_image)
                .error(R.drawable.profile_image)
                .dontTransform();

        // timeout(30000) caps the Glide request at 30000 milliseconds before the error image is
        // used.
        Glide.with(context)
                .load(forum.author_image)
                .apply(requestOptions.timeout(30000))
                .into(holder.authorImage);

        holder.authorText.setText(forum.author_name);
        // shift the creation time by the stored server/device time difference
        long datetime = forum.created_at + PreferencesManager.getInt(context, "time_difference", 0);
        // With created_at 1000 and a stored difference of -30, the relative time is computed from
        // 970. When nothing is stored, the offset defaults to 0 and the raw time is used.
        holder.timeText.setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(context, datetime)));
        holder.subjectText.setText(forum.subject);
        // The question body is shortened by getSummary, called with 20 and an ellipsis marker,
        // before display.
        holder.questionText.setText(CustomFunctions.getSummary(forum.question, 20, "…"));
        // Each count is concatenated to a string, grouped by formatNumber with a comma separator
        // and only then converted to Persian digits. The same chain is used for answers and both
        // vote counts.
        holder.viewsText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber(forum.views+"", ",")));
        holder.answersText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber(forum.answers+"", ",")));
        holder.votesUpText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber(forum.votes_up+"", ",")));
        holder.votesDownText.setText(StringUtils.toPersianDigits(StringUtils.formatNumber(forum.votes_down+"", ",")));


        // With no listener set, this bind attaches no handlers at all.
        if(listener != null) {
            // A row that is not clickable has its handler set to null, so a recycled holder does
            // not keep a row tap from an earlier position.
            if(listener.isClickable(position))
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClickListener(position);
                    }
                });
            else
                holder.itemView.setOnClickListener(null);
            ((View) holder.votesUpText.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onThumbsUpClickListener(position);
                }
            });
            ((View) holder.votesDownText.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onThumbsDownClickListener(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return forums.size();
    }

    /**
     * Holds the child views of one inflated forum row, each found once in the constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final RoundedImageView authorImage;
        private final TextViewPlus authorText;
        private final TextViewPlus timeText;
        private final TextViewPlus subjectText;
        private final TextViewPlus questionText;
        private final TextViewPlus viewsText;
        private final TextViewPlus answersText;
        private final TextViewPlus votesUpText;
        private final TextViewPlus votesDownText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.authorImage = itemView.findViewById(R.id.author_image);
            this.authorText = itemView.findViewById(R.id.author);
            this.timeText = itemView.findViewById(R.id.time);
            this.subjectText = itemView.findViewById(R.id.subject);
            this.questionText = itemView.findViewById(R.id.question);
            this.viewsText = itemView.findViewById(R.id.views);
            this.answersText = itemView.findViewById(R.id.answers);
            this.votesUpText = itemView.findViewById(R.id.votes_up);
            this.votesDownText = itemView.findViewById(R.id.votes_down);
        }
    }
}

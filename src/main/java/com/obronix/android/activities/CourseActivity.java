/*
 * Shows one course's detail screen to a logged-in member. It reads the course from the local
 * database by the "id" intent extra, then fills the header, price, instructor and like widgets,
 * and builds three tab panels for the content outline, the description and the reviews. Reviews
 * come from the server a page at a time through loadComments, which shares its offset, has-more
 * and in-flight flags with the tab listener and the more-reviews button. Likes, review posting and
 * the view count go through the API manager. On an "Invalid Session" error, each of these asks
 * MemberUtils to check the login again and then calls itself again, within the limit of the
 * app-wide INVALID_SESSION_ERRORS counter.
 */
package com.obronix.android.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.CartItem;
import com.obronix.android.model.Course;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.CartUtils;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.NetworkUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.ButtonPlus;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the cover image, instructor button, like icon, submit button, more-reviews
 * button and watch button through one onClick, which chooses the action by view id.
 */
public class CourseActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = CourseActivity.class.getCanonicalName();

    /**
     * Created before the login and course checks, so it is set even when onCreate finishes early,
     * and onDestroy can close it.
     */
    private DatabaseOpenHelper mDB;

    private View rootLayout;

    private AppCompatImageView likeButton;
    private CircularProgressButton submitCommentButton;
    private CircularProgressButtonPlus moreReviewsButton;
    private LinearLayout commentsLayout;
    private View noReviewsView;

    /**
     * Loaded once in onCreate. Every handler reads and changes this same object, and doLike writes
     * it back to the database.
     */
    private Course course = null;

    /**
     * Review paging state. hasMoreComments follows the server's is_more flag and becomes false on
     * a non-session error. commentsOffset counts the reviews received so far and is sent as the
     * next offset. isLoadingMoreComments blocks a second request while one is running.
     */
    private boolean hasMoreComments = true;
    private int commentsOffset = 0;
    private boolean isLoadingMoreComments = false;

    private APIManager mAPIManager;
    private EndPoints mEndPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);

        // A missing extra gives id 0. If no member is logged in or no stored course matches the
        // id, the screen closes at once and nothing below runs.
        course = mDB.getCourse(getIntent().getLongExtra("id", 0), false);
        if (!MemberUtils.isLoggedIn(this) ||
                course == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), course.name, getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reaches the toolbar's private title view by reflection so a long title scrolls as a
        // marquee. If the field lookup or the cast fails, the exception is logged and the title
        // keeps its default look.
        try {
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView toolbarTitleTv = (TextView) titleField.get(toolbar);

            toolbarTitleTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            toolbarTitleTv.setFocusable(true);
            toolbarTitleTv.setFocusableInTouchMode(true);
            // A marquee only scrolls while its view is focused or selected, which is why this
            // block requests focus and sets the selected state.
            toolbarTitleTv.requestFocus();
            toolbarTitleTv.setSingleLine(true);
            toolbarTitleTv.setSelected(true);
            // A limit of -1 repeats the marquee without end.
            toolbarTitleTv.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        RoundedImageView imageView = findViewById(R.id.image);
        // The placeholder shows while the image loads and also on error; the load gives up after
        // 30000 ms.
        Glide.with(this)
                .load(course.image)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .dontTransform().timeout(30000))
                .into(imageView);
        // Tapping the cover opens the demo video in onClick, which ignores the tap when
        // course.demo is empty.
        imageView.setOnClickListener(this);

        AppCompatImageView demo = findViewById(R.id.demo);
        // An empty demo hides the play marker; the click handler applies the same length check.
        if (course.demo.length() <= 0) {
            demo.setVisibility(View.GONE);
        }

        ((TextViewPlus) findViewById(R.id.name)).setText(course.name);
        ((TextViewPlus) findViewById(R.id.short_description)).setText(course.short_description);
        ((TextViewPlus) findViewById(R.id.rating)).setText(StringUtils.toPersianDigits(course.rating + ""));
        ((TextViewPlus) findViewById(R.id.reviews_count)).setText(StringUtils.toPersianDigits("(" + StringUtils.formatNumber(course.reviewers + "", ",") + " رأی)"));
        ((TextViewPlus) findViewById(R.id.students)).setText(StringUtils.toPersianDigits(course.students + " دانشجو"));

        // The struck-through old price shows only when a featured price is set. For example, price
        // 200000 with featured_price 150000 shows 200000 struck through here and 150000 in the
        // price view below. With featured_price 0 this view is hidden and the price view shows
        // price.
        TextViewPlus oldPrice = findViewById(R.id.old_price);
        oldPrice.setVisibility(course.featured_price > 0 ? View.VISIBLE : View.GONE);
        oldPrice.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber(course.price + "", ","))));
        // Adds the strike-through flag while keeping the paint flags the view already has.
        oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        ((TextViewPlus) findViewById(R.id.price)).setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber(((course.featured_price > 0) ? course.featured_price : course.price) + "", ","))));

        ((TextViewPlus) findViewById(R.id.last_update)).setText(getString(R.string.last_update) + ": " + CustomFunctions.getShortDate(course.time));

        // instructor
        if (course.instructorObject != null) {
            // Runs only when the course carries an instructor object; otherwise the whole
            // instructor section is hidden.
            RoundedImageView instructorImage = findViewById(R.id.instructor_image);
            Glide.with(this)
                    .load(course.instructorObject.profile_image)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.profile_image)
                            .error(R.drawable.profile_image)
                            .dontTransform().timeout(30000))
                    .into(instructorImage);

            ButtonPlus instructorView = findViewById(R.id.instructor_view);
            // Opens InstructorActivity, passing course.instructor as the id.
            instructorView.setOnClickListener(this);

            ((TextViewPlus) findViewById(R.id.instructor)).setText(MemberUtils.getProfileName(course.instructorObject.username, course.instructorObject.first_name, course.instructorObject.last_name));
        } else {
            findViewById(R.id.instructor_section).setVisibility(View.GONE);
        }

        ((TextViewPlus) findViewById(R.id.views)).setText(StringUtils.toPersianDigits(StringUtils.formatNumber(course.views + "", ",")));
        ((TextViewPlus) findViewById(R.id.likes)).setText(StringUtils.toPersianDigits(StringUtils.formatNumber(course.likes + "", ",")));

        likeButton = findViewById(R.id.like);
        // The heart icon mirrors course.isLiked. doLike and its callbacks repeat this same
        // expression every time the flag changes.
        likeButton.setImageResource(course.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
        likeButton.setOnClickListener(this);

        ButtonPlus watch = findViewById(R.id.watch);
        // Subscribers see a watch label and others see an add-to-cart label; onClick branches on
        // the same flag.
        watch.setText(getString(course.isSubscribed ? R.string.watch_course : R.string.add_to_cart));
        watch.setOnClickListener(this);

        ((TextViewPlus) findViewById(R.id.description)).setText(Html.fromHtml(course.description));

        // initReviews caches the more-reviews button, the comments layout and the no-reviews view
        // that loadComments later changes. The tab listener can only call loadComments after the
        // user selects a tab.
        initTabs();
        initContent();
        initReviews();

        // Reports the view to the server; the user never sees the result.
        doView();
    }

    /**
     * Fills the rating summary and five per-star bars from the course, and shows the review form
     * only to subscribers. It also caches the buttons and layouts that loadComments and
     * submitComment drive later.
     */
    private void initReviews() {
        RatingBar ratingStar = findViewById(R.id.rating_star);
        TextViewPlus ratingText = findViewById(R.id.rating_text);

        // The star widget shows the rating rounded down, so 4.7 shows four stars, while the text
        // beside it shows the exact value.
        ratingStar.setRating((int) Math.floor(course.rating));
        ratingText.setText(StringUtils.toPersianDigits(course.rating + ""));

        try {
            LinearLayout ratingsLayout = findViewById(R.id.ratings);
            JSONArray ratings = new JSONArray(course.ratings);

            // Reads exactly five counts, with index 0 being one star. If course.ratings does not
            // parse or has fewer than five entries, the exception skips only the remaining bars.
            for (int i = 0; i < 5; i++) {
                final View courseRatingView = getLayoutInflater().inflate(R.layout.course_rating, null);

                // Each bar's share is its count divided by all reviewers, rounded down to a whole
                // percent; for example, 30 of 120 gives 25. Math.max keeps the divisor at least 1,
                // so a course with zero reviewers does not divide by zero.
                final int percent = (int) Math.floor(((double) ratings.getInt(i) / Math.max(1, course.reviewers)) * 100);

                View bar = courseRatingView.findViewById(R.id.bar);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
                // The percent becomes the bar's layout weight inside its row.
                layoutParams.weight = percent;
                bar.setLayoutParams(layoutParams);

                AppCompatRatingBar rating = courseRatingView.findViewById(R.id.rating);
                // Row i shows i + 1 stars, so rows are added from one star up to five.
                rating.setRating(i + 1);

                ((TextViewPlus) courseRatingView.findViewById(R.id.percent)).setText("%" + percent);

                ratingsLayout.addView(courseRatingView);
            }
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        View myComment = findViewById(R.id.my_comment);
        // Only subscribers get the form for rating and commenting.
        if (!course.isSubscribed) {
            myComment.setVisibility(View.GONE);
        }

        submitCommentButton = findViewById(R.id.submit_comment);
        submitCommentButton.saveInitialState();
        submitCommentButton.setOnClickListener(this);

        commentsLayout = findViewById(R.id.comments);

        moreReviewsButton = findViewById(R.id.more_reviews);
        moreReviewsButton.saveInitialState();
        moreReviewsButton.setOnClickListener(this);

        noReviewsView = findViewById(R.id.no_reviews);
    }

    /**
     * Fetches the next page of reviews starting at commentsOffset and appends each review, with
     * its replies, to commentsLayout. It returns at once when the server has reported no more
     * pages or when a request is already running. The in-flight flag is cleared again in
     * onComplete, in onFail and in the non-session error branch.
     */
    private void loadComments() {
        if (!hasMoreComments || isLoadingMoreComments)
            return;

        isLoadingMoreComments = true;

        moreReviewsButton.startAnimation();

        // Sends the member id and the current offset; the anonymous HashMap subclass fills the map
        // in its initializer block.
        mAPIManager.postRequest(mEndPoints.getObroNixCourseReviews(course.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
            put("offset", commentsOffset + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                try {
                    JSONArray reviews = body.getJSONArray("reviews");
                    // When is_more is false, the more-reviews button is hidden and later calls
                    // return early.
                    hasMoreComments = body.getBoolean("is_more");

                    if (!hasMoreComments) {
                        moreReviewsButton.setVisibility(View.GONE);
                    }

                    // The empty-state view appears only when the very first page is empty, not
                    // when a later page adds nothing.
                    if (commentsOffset == 0 &&
                            reviews.length() == 0) {
                        noReviewsView.setVisibility(View.VISIBLE);
                    }

                    // The offset grows by the number of reviews actually received, for example
                    // from 0 to 10 after a page of ten. This happens before any view is built for
                    // the page.
                    commentsOffset += reviews.length();

                    for (int i = 0; i < reviews.length(); i++) {
                        final JSONObject review = reviews.getJSONObject(i);

                        // Cast to LinearLayout so reply rows can be added under the review.
                        LinearLayout reviewView = (LinearLayout) getLayoutInflater().inflate(R.layout.course_review, null);

                        RoundedImageView image = reviewView.findViewById(R.id.image);
                        Glide.with(getApplicationContext())
                                .load(review.getString("author_image"))
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.profile_image)
                                        .error(R.drawable.profile_image)
                                        .dontTransform().timeout(30000))
                                .into(image);

                        ((TextViewPlus) reviewView.findViewById(R.id.author)).setText(review.getString("author_name"));

                        // The server time is shifted by the stored time_difference preference (0
                        // when unset) before it is shown as elapsed time.
                        long time = review.getLong("created_at") + PreferencesManager.getInt(getApplicationContext(), "time_difference", 0);
                        ((TextViewPlus) reviewView.findViewById(R.id.time)).setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(getApplicationContext(), time)));

                        AppCompatRatingBar rating = reviewView.findViewById(R.id.rating);
                        // A rating of 0 or less hides the stars for that review.
                        if (review.getInt("rating") > 0) {
                            rating.setRating(review.getInt("rating"));
                        } else {
                            rating.setVisibility(View.GONE);
                        }

                        ((TextViewPlus) reviewView.findViewById(R.id.comment)).setText(review.getString("comment"));

                        // Every review must carry a replies array. A missing key throws a
                        // JSONException, and the catch below then skips the rest of the page.
                        JSONArray replies = review.getJSONArray("replies");
                        for (int j = 0; j < replies.length(); j++) {
                            JSONObject reply = replies.getJSONObject(j);

                            View replyView = getLayoutInflater().inflate(R.layout.course_review_reply, null);

                            RoundedImageView replyImage = replyView.findViewById(R.id.image);
                            Glide.with(getApplicationContext())
                                    .load(reply.getString("author_image"))
                                    .apply(new RequestOptions()
                                            .placeholder(R.drawable.profile_image)
                                            .error(R.drawable.profile_image)
                                            .dontTransform().timeout(30000))
                                    .into(replyImage);

                            ((TextViewPlus) replyView.findViewById(R.id.author)).setText(reply.getString("author_name"));

                            long replyTime = reply.getLong("created_at") + PreferencesManager.getInt(getApplicationContext(), "time_difference", 0);
                            ((TextViewPlus) replyView.findViewById(R.id.time)).setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(getApplicationContext(), replyTime)));

                            ((TextViewPlus) replyView.findViewById(R.id.comment)).setText(reply.getString("comment"));

                            reviewView.addView(replyView);
                        }

                        commentsLayout.addView(reviewView);
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                try {
                    // An "Invalid Session" error triggers a login check and then this same request
                    // again, but only while the app-wide counter is below 3. The other requests on
                    // this screen share that counter, and nothing here resets it.
                    if (errors.has("message") &&
                            errors.getString("message").equals("Invalid Session") &&
                            MyApplication.INVALID_SESSION_ERRORS < 3) {

                        MyApplication.INVALID_SESSION_ERRORS++;

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                                loadComments();
                            }

                            @Override
                            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();

                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {

                            }
                        });
                    } else {
                        // Any other error ends paging for this screen, because hasMoreComments
                        // false makes every later call return early.
                        hasMoreComments = false;
                        isLoadingMoreComments = false;

                        moreReviewsButton.revertAnimation();

                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                // A network failure keeps hasMoreComments as it is, so tapping the button again
                // retries from the same offset.
                moreReviewsButton.revertAnimation();

                isLoadingMoreComments = false;

                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();

                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {
                moreReviewsButton.revertAnimation();

                isLoadingMoreComments = false;
            }
        });
    }

    /**
     * Builds the course outline from course.content, a JSON array of chapters. Each chapter holds
     * a lectures array whose entries have name, time in seconds, type and free fields. Each
     * lecture row opens CourseLectureActivity when allowed, and each chapter header folds its
     * lecture list. A parse error stops building at that point and leaves the chapters already
     * added.
     */
    private void initContent() {
        try {
            LinearLayout contentLayout = findViewById(R.id.content);
            JSONArray content = new JSONArray(course.content);

            int chapterNumber = 0;
            for (int i = 0; i < content.length(); i++) {
                chapterNumber++;

                final View chapterView = getLayoutInflater().inflate(R.layout.content_chapter, null);

                final ExpandableLayout expandableLayout = chapterView.findViewById(R.id.expand);
                LinearLayout lecturesLayout = chapterView.findViewById(R.id.lectures);

                JSONObject chapter = content.getJSONObject(i);
                JSONArray lectures = chapter.getJSONArray("lectures");

                int time = 0;
                // lectureNumber moves in step with j and holds its 1-based position.
                for (int j = 0, lectureNumber = 0; j < lectures.length(); j++) {
                    lectureNumber++;

                    View lectureView = getLayoutInflater().inflate(R.layout.content_lecture, null);

                    JSONObject lecture = lectures.getJSONObject(j);

                    // Adds up the chapter's total duration, which the chapter header shows after
                    // the loop.
                    time += lecture.getInt("time");

                    // Effectively-final copies for the listener. chapterNumber and lectureNumber
                    // are the 1-based positions (i + 1 and j + 1) that CourseLectureActivity
                    // receives.
                    int finalChapterNumber = chapterNumber;
                    int finalLectureNumber = lectureNumber;

                    // Splits seconds into hours, minutes and seconds with integer division. For
                    // example, 3725 gives h = 1, t = 125, m = 2 and s = 5, shown as 01:02:05.
                    int h = (int) Math.floor(lecture.getInt("time") / 3600);
                    int t = (lecture.getInt("time") - (h * 3600));
                    int m = (int) Math.floor(t / 60);
                    int s = t - (m * 60);

                    ((TextViewPlus) lectureView.findViewById(R.id.name)).setText(lecture.getString("name"));
                    ((TextViewPlus) lectureView.findViewById(R.id.time)).setText(String.format("%02d:%02d:%02d", h, m, s));
                    ((AppCompatImageView) lectureView.findViewById(R.id.icon)).setImageResource((lecture.getString("type").equals("video") ? R.drawable.ic_play_circle : R.drawable.ic_file_blank));

                    // Lectures that are not free show a lock icon; the click handler below checks
                    // the same flag.
                    boolean isFree = lecture.getBoolean("free");
                    lectureView.findViewById(R.id.lock).setVisibility((isFree ? View.GONE : View.VISIBLE));

                    lectureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Locked lectures do nothing for members without a subscription;
                            // subscribers can open any lecture.
                            if (!course.isSubscribed && !isFree)
                                return;

                            Intent courseIntent = new Intent(getApplicationContext(), CourseLectureActivity.class);
                            courseIntent.putExtra("course", course.id);
                            courseIntent.putExtra("chapter", finalChapterNumber);
                            courseIntent.putExtra("lecture", finalLectureNumber);
                            startActivity(courseIntent);
                        }
                    });

                    lecturesLayout.addView(lectureView);
                }

                // Splits the chapter total the same way, so 5400 seconds shows as 01:30:00.
                int h = (int) Math.floor(time / 3600);
                int t = (time - (h * 3600));
                int m = (int) Math.floor(t / 60);
                int s = t - (m * 60);

                ((TextViewPlus) chapterView.findViewById(R.id.name)).setText(chapter.getString("name"));
                ((TextViewPlus) chapterView.findViewById(R.id.lectures_count)).setText(String.format("%s درس", StringUtils.toPersianDigits(lectures.length() + "")));
                ((TextViewPlus) chapterView.findViewById(R.id.time)).setText(String.format("%02d:%02d:%02d", h, m, s));

                chapterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandableLayout.toggle();
                    }
                });

                // Only the first chapter starts expanded.
                if (i == 0) {
                    expandableLayout.setExpanded(true);
                }

                contentLayout.addView(chapterView);
            }
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Adds three custom tabs whose order must match the children of tabs_content, because
     * selecting a tab shows the child at the same index and hides the others. TabLayout selects
     * the first tab as it is added, before this listener is attached. So the listener never sees
     * that first selection, and the panels start as the layout defines them.
     */
    private void initTabs() {
        final TabLayout tabLayout = findViewById(R.id.tabs);
        final RelativeLayout tabsContentView = findViewById(R.id.tabs_content);

        String[] tabs = {
                getString(R.string.content),
                getString(R.string.about_course),
                getString(R.string.comments)
        };

        for (String tab : tabs) {
            TabLayout.Tab newTab = tabLayout.newTab();

            View tabView = getLayoutInflater().inflate(R.layout.tab, null);
            TextViewPlus title = tabView.findViewById(R.id.text);
            title.setText(tab);

            newTab.setCustomView(tabView);

            tabLayout.addTab(newTab);
        }

        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        for (int i = 0; i < tabsContentView.getChildCount(); i++) {
                            tabsContentView.getChildAt(i).setVisibility(View.GONE);
                        }
                        tabsContentView.getChildAt(tabLayout.getSelectedTabPosition()).setVisibility(View.VISIBLE);

                        // Index 2 is the comments tab. It loads only the first page, and only when
                        // the device is online and nothing has been loaded yet, so returning to
                        // the tab later does not fetch again.
                        if (tabLayout.getSelectedTabPosition() == 2) {
                            if (NetworkUtils.isOnline(getApplicationContext()) &&
                                    commentsOffset == 0 &&
                                    hasMoreComments) {
                                loadComments();
                            }
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                }
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the database opened in onCreate.
        mDB.closeDB();
    }

    /**
     * Dispatches clicks by view id for every view that registered this activity as its click
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_reviews: {
                loadComments();
                break;
            }
            case R.id.image: {
                // With no demo URL, the cover tap is ignored.
                if (course.demo.length() <= 0)
                    return;

                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("url", course.demo);
                startActivity(intent);
                break;
            }
            case R.id.instructor_view: {
                Intent intent = new Intent(this, InstructorActivity.class);
                intent.putExtra("id", course.instructor);
                startActivity(intent);
                break;
            }
            case R.id.like: {
                doLike();
                break;
            }
            case R.id.submit_comment: {
                submitComment();

                break;
            }
            case R.id.watch: {
                // add to cart and buy or watch
                if (!course.isSubscribed) {
                    // For non-subscribers, builds a cart item from this course. The item is priced
                    // at featured_price when that is above 0, and at price otherwise.
                    CartItem item = new CartItem();
                    item.id = course.id;
                    item.type = "course";
                    item.name = course.name;
                    item.image = course.image;
                    item.description = course.short_description;
                    item.price = ((course.featured_price > 0) ? course.featured_price : course.price);
                    item.course = course;

                    CartUtils.addItemToCart(item, true, 1);
                }

                // After 500 ms, opens the chapter list for subscribers or checkout for everyone
                // else, passing the course id. The Handler posts to the looper of the thread
                // running onClick.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), (course.isSubscribed ? CourseChaptersActivity.class : CheckoutActivity.class));
                        intent.putExtra("course", course.id);
                        startActivity(intent);
                    }
                }, 500);
                break;
            }
        }
    }

    /**
     * Posts the typed comment and the chosen rating for this course. The rating is a float, so it
     * is sent as text such as "4.0". On an invalid session it checks the login again and then
     * calls itself, which reads both fields again. The submit button's progress animation is
     * undone in onComplete and onFail.
     */
    private void submitComment() {
        final RatingBar yourRatingBar = findViewById(R.id.your_rating);
        final EditTextPlus yourCommentText = findViewById(R.id.your_comment);

        // Hides the keyboard before the button starts its progress animation.
        DeviceManager.hideKeyboard(this);

        submitCommentButton.startAnimation();

        mAPIManager.postRequest(mEndPoints.postObroNixCourseReview(course.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
            put("comment", yourCommentText.getText().toString());
            put("rating", yourRatingBar.getRating() + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
            }

            @Override
            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                try {
                    if (errors.has("message") &&
                            errors.getString("message").equals("Invalid Session") &&
                            MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                                submitComment();
                            }

                            @Override
                            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();

                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {

                            }
                        });
                    } else {
                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                submitCommentButton.revertAnimation();

                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();

                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {
                submitCommentButton.revertAnimation();
            }
        });
    }

    /**
     * Flips the like state and icon at once, before the server answers, then sends the request.
     * The failure paths put the previous state back, while success takes the state from the
     * response code.
     */
    private void doLike() {
        course.isLiked = !course.isLiked;
        likeButton.setImageResource(course.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

        mAPIManager.postRequest(mEndPoints.likeObroNixCourse(course.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                // Only code 200 counts as liked; any other success code leaves the course unliked.
                // The result is then saved to the local database.
                course.isLiked = (code == 200);
                likeButton.setImageResource(course.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                mDB.updateCourse(course);

                CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
            }

            @Override
            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                try {
                    if (errors.has("message") &&
                            errors.getString("message").equals("Invalid Session") &&
                            MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;
                        // Reverts the optimistic toggle, so the retry after re-login toggles from
                        // the state before this tap, and a failed re-login leaves that state.
                        course.isLiked = !course.isLiked;
                        likeButton.setImageResource(course.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                                doLike();
                            }

                            @Override
                            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();

                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {

                            }
                        });
                    } else {
                        // Other errors undo the early toggle and show the server's message.
                        course.isLiked = !course.isLiked;
                        likeButton.setImageResource(course.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                // A network failure also undoes the early toggle.
                course.isLiked = !course.isLiked;
                likeButton.setImageResource(course.isLiked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);

                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();

                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {

            }
        });
    }

    /**
     * Tells the server that this member opened the course. Success is ignored. An invalid session
     * is retried through a login check, limited by the shared counter. Other errors are not shown
     * to the user, and failures are only logged.
     */
    private void doView() {
        mAPIManager.postRequest(mEndPoints.viewObroNixCourse(course.id), new HashMap<String, String>() {{
            put("id", MemberUtils.getId(getApplicationContext()) + "");
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {

            }

            @Override
            public void onError(int code, String message, JSONObject body, JSONObject errors) {
                try {
                    if (errors.has("message") &&
                            errors.getString("message").equals("Invalid Session") &&
                            MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;

                        MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int code, String message, JSONObject body, JSONObject errors) {
                                doView();
                            }

                            @Override
                            public void onError(int code, String message, JSONObject body, JSONObject errors) {

                            }

                            @Override
                            public void onFail(String message) {

                            }

                            @Override
                            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {

                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int code, String message, JSONObject body, JSONObject errors) {

            }
        });
    }
}

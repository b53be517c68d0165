/*
 * Lists the lectures of one chapter of a course and links to the neighbouring chapters. onCreate
 * loads the course from the local database and takes the chapter from its JSON content by the
 * 1-based number in the intent. It closes the screen if the user is not logged in, the course is
 * missing, or the JSON does not fit. initLectures then adds one row per lecture with its image,
 * duration and name. Tapping a row opens CourseLectureActivity for that lecture, while the
 * previous and next links replace this screen with the adjacent chapter.
 */
package com.obronix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.Course;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseLecturesActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = CourseLecturesActivity.class.getCanonicalName();

    private EndPoints mEndPoints;
    private APIManager mAPIManager;
    /**
     * Opened in onCreate and closed in onDestroy; used only to load the course.
     */
    private DatabaseOpenHelper mDB;
    private View rootLayout;

    private TextViewPlus prevChapterText, nextChapterText;

    private Course course = null;
    /**
     * 1-based chapter number from the intent, defaulting to 1.
     */
    private int chapter;
    private JSONObject chapterObject = null;
    /**
     * Chapters next to the current one; each stays null at either end of the course, which hides
     * its link.
     */
    private JSONObject
            prevChapterObject = null,
            nextChapterObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_lectures);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);
        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);

        // If no course is found for the id, course is null and the check below closes the screen.
        course = mDB.getCourse(getIntent().getLongExtra("course", 0), false);
        chapter = getIntent().getIntExtra("chapter", 1);

        if (!MemberUtils.isLoggedIn(this) || course == null) {
            finish();
        } else {
            try {
                final JSONArray chapters = new JSONArray(course.content);
                // 1-based, so chapter 3 reads index 2; an out-of-range number throws, and the
                // catch below finishes the screen.
                chapterObject = chapters.getJSONObject(chapter - 1);

                if (chapter > 1) prevChapterObject = chapters.getJSONObject(chapter - 2);
                // With 4 chapters, chapter 4 needs a length of at least 5, so there is no next
                // chapter; index chapter is the next one because numbering is 1-based.
                if (chapters.length() >= chapter + 1) nextChapterObject = chapters.getJSONObject(chapter);

                getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), course.name + " / " + chapterObject.getString("name"), getString(R.string.font_bold)));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // Make the toolbar title scroll as a marquee by reaching its private title view
                try {
                    // If the Toolbar has no such private field, the exception is only logged and
                    // the title keeps its default look.
                    Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                    f.setAccessible(true);
                    final TextView titleTextView = (TextView) f.get(toolbar);

                    titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    titleTextView.setFocusable(true);
                    titleTextView.setFocusableInTouchMode(true);
                    titleTextView.requestFocus();
                    titleTextView.setSingleLine(true);
                    titleTextView.setSelected(true);
                    titleTextView.setMarqueeRepeatLimit(-1);
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }

                prevChapterText = findViewById(R.id.prev_chapter);
                ((View) prevChapterText.getParent()).setVisibility(prevChapterObject != null ? View.VISIBLE : View.INVISIBLE);
                prevChapterText.setOnClickListener(this);
                prevChapterText.setText(prevChapterObject != null ? prevChapterObject.getString("name") : "");

                nextChapterText = findViewById(R.id.next_chapter);
                ((View) nextChapterText.getParent()).setVisibility(nextChapterObject != null ? View.VISIBLE : View.INVISIBLE);
                nextChapterText.setOnClickListener(this);
                nextChapterText.setText(nextChapterObject != null ? nextChapterObject.getString("name") : "");

                // Runs after chapterObject is set; its own errors are only logged, so the screen
                // stays open with whatever rows were added.
                initLectures();
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
                finish();
            }
        }
    }

    /**
     * Inflates one row per entry of the chapter's lectures array and appends it to the lectures
     * container, in array order.
     */
    private void initLectures() {
        try {
            LinearLayout container = findViewById(R.id.lectures);

            final JSONArray lectures = chapterObject.getJSONArray("lectures");
            // Counts from 1, so each row's number equals its index plus one and matches
            // CourseLectureActivity's 1-based lecture extra.
            int lectureNumber = 0;
            for (int i = 0; i < lectures.length(); i++) {
                View view = getLayoutInflater().inflate(R.layout.course_lecture, null);
                final int finalLectureNumber = ++lectureNumber;

                final JSONObject lecture = lectures.getJSONObject(i);

                int hours, minutes, seconds;
                // Splits the lecture's length in seconds: 3725 gives 1 hour, 2 minutes and 5
                // seconds, shown as 01:02:05.
                int totalSeconds = lecture.getInt("time");
                hours = ((int) Math.floor(totalSeconds / 3600));
                minutes = ((int) Math.floor((totalSeconds - hours * 3600) / 60));
                seconds = (totalSeconds - hours * 3600 - minutes * 60);

                // Fall back to the chapter image, then the course image
                String image = lecture.getString("image");
                // An empty string counts as no image at each step.
                if (!(image.length() > 0)) image = chapterObject.getString("image");
                if (!(image.length() > 0)) image = course.image;
                RoundedImageView imageView = view.findViewById(R.id.image);
                Glide.with(getApplicationContext())
                        .load(image)
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).dontTransform().timeout(30 * 1000))
                        .into(imageView);

                // The play icon shows only on video lectures.
                view.findViewById(R.id.icon).setVisibility(lecture.getString("type").equals("video") ? View.VISIBLE : View.GONE);
                ((TextViewPlus) view.findViewById(R.id.name)).setText(lecture.getString("name"));
                ((TextViewPlus) view.findViewById(R.id.time)).setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                // A row opens the lecture without finishing this list, so Back returns here.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), CourseLectureActivity.class);
                        intent.putExtra("course", course.id);
                        intent.putExtra("chapter", chapter);
                        intent.putExtra("lecture", finalLectureNumber);
                        startActivity(intent);
                    }
                });

                container.addView(view);
            }
        } catch (Exception e) {
            // A failure partway through leaves the rows already added in place.
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDB.closeDB();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev_chapter:
                // Replaces this screen with the previous chapter, so Back does not return through
                // each chapter visited.
                Intent intent = new Intent(this, CourseLecturesActivity.class);
                intent.putExtra("course", course.id);
                intent.putExtra("chapter", chapter - 1);
                startActivity(intent);
                finish();
                break;
            case R.id.next_chapter:
                // Replaces this screen with the next chapter; the link is visible only when that
                // chapter exists.
                intent = new Intent(this, CourseLecturesActivity.class);
                intent.putExtra("course", course.id);
                intent.putExtra("chapter", chapter + 1);
                startActivity(intent);
                finish();
                break;
        }
    }
}

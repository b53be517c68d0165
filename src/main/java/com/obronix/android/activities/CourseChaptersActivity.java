/*
 * Lists one course's chapters. The course is looked up in the local database by the "course" long
 * extra, and the screen closes if the user is logged out or no course is found. initChapters
 * parses the course's JSON content. For each chapter it inflates a row with an image, a name and
 * the total of its lecture times as HH:MM:SS. Tapping a row opens CourseLecturesActivity with the
 * course id and a 1-based chapter number. The database helper opened in onCreate is closed in
 * onDestroy.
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

public class CourseChaptersActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = CourseChaptersActivity.class.getCanonicalName();

    // Private Variables
    private DatabaseOpenHelper mDB;
    private APIManager mAPIManager;
    private EndPoints mEndPoints;

    // Private Layout Variables
    private View rootLayout;

    /**
     * Stays null until onCreate loads it; initChapters and the row click handlers rely on it being
     * set.
     */
    private Course course = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_chapters);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Opened before the early return so that onDestroy, which still runs after finish(),
        // always has a helper to close.
        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);
        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);

        // With no "course" extra, getLongExtra returns 0, and that id is passed to getCourse.
        course = mDB.getCourse(this.getIntent().getLongExtra("course", 0), false);

        if(!MemberUtils.isLoggedIn(this) || course == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), course.name, getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(toolbar);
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

        initChapters();
    }

    /**
     * Expects course.content to be a JSON array of chapter objects, each with "lectures" (objects
     * with an int "time"), "image" and "name". Every step sits in one try block, so a malformed
     * chapter stops the loop: earlier rows stay and later ones are never added.
     */
    private void initChapters() {
        try {
            LinearLayout chaptersContainer = findViewById(R.id.chapters);

            JSONArray chapters = new JSONArray(course.content);
            int index = 1;
            for (int i = 0; i < chapters.length(); i++) {
                // Inflating with a null parent means the row root's layout_* attributes are not
                // applied when it is added.
                View chapterView = getLayoutInflater().inflate(R.layout.course_chapter, null);

                JSONObject chapter = chapters.getJSONObject(i);

                JSONArray lectures = chapter.getJSONArray("lectures");

                // Adds up lecture times in seconds for this chapter alone; the total restarts at 0
                // for each chapter.
                int chapterTime = 0;
                for(int j = 0; j < lectures.length(); j++) {
                    JSONObject lecture = lectures.getJSONObject(j);
                    chapterTime = chapterTime + lecture.getInt("time");
                }

                // Integer division already truncates, so Math.floor changes nothing. For example,
                // 3725 s gives 1 hour, leaving 125 s, which gives 2 minutes and 5 seconds, so the
                // row shows "01:02:05".
                int hours = (int) Math.floor(chapterTime / 3600);
                chapterTime = chapterTime - (hours*3600);
                int minutes = (int) Math.floor(chapterTime / 60);
                chapterTime = chapterTime - (minutes*60);
                int seconds = chapterTime;

                Log.e(TAG, "!!!!");

                // A missing "image" key throws and ends the loop; an empty value falls back to the
                // course's image.
                String chapterImage = chapter.getString("image");
                if(chapterImage.length() <= 0) {
                    chapterImage = course.image;
                }

                RoundedImageView image = chapterView.findViewById(R.id.image);
                // The placeholder shows while loading and after a failure, including a load that
                // passes the 30-second timeout. dontTransform leaves the bitmap unscaled by Glide.
                Glide
                        .with(getApplicationContext())
                        .load(chapterImage)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder)
                                .dontTransform()
                                .timeout(30000)
                        )
                        .into(image);

                TextViewPlus title = chapterView.findViewById(R.id.name);
                title.setText(chapter.getString("name"));

                TextViewPlus time = chapterView.findViewById(R.id.time);
                // %02d pads to two digits but does not cap, so 100 hours or more prints three
                // digits.
                time.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                // Copied into a final local for the click listener. index starts at 1 and goes up
                // once per row, so it always equals i + 1.
                final int chapterNumber = index++;
                chapterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), CourseLecturesActivity.class);
                        // CourseLecturesActivity gets the course id and the 1-based chapter
                        // number, not the array index.
                        intent.putExtra("course", course.id);
                        intent.putExtra("chapter", chapterNumber);
                        startActivity(intent);
                    }
                });

                chaptersContainer.addView(chapterView);
            }
        } catch (Exception e) {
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

        // Closes the helper opened in onCreate; the activity does not use it after this point.
        mDB.closeDB();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}

/*
 * Shows one instructor's page. The toolbar carries the instructor's profile name, and two pagers
 * list that instructor's courses from the local database: the ten with the most students and the
 * ten newest. The instructor is looked up by the "id" intent extra, and if the member is not
 * logged in or no instructor is found, the activity closes before any view setup. A local
 * broadcast with action "obronix_data_refreshed" reruns both course queries, so the pagers follow
 * later data refreshes until onDestroy unregisters the receiver.
 */
package com.obronix.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronix.android.R;
import com.obronix.android.adapters.CourseAdapter;
import com.obronix.android.model.Course;
import com.obronix.android.model.Instructor;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.WrapContentViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class InstructorActivity extends AppCompatActivity {
    private static final String TAG = InstructorActivity.class.getCanonicalName();
    private WrapContentViewPager mFeaturedCoursesViewPager;
    private WrapContentViewPager mRecentCoursesViewPager;
    private DatabaseOpenHelper mDB;
    private View rootLayout;
    private Instructor instructor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);
        // A missing "id" extra becomes 0, and a null result closes the activity below.
        instructor = mDB.getInstructor(getIntent().getLongExtra("id", 0), false);
        if (!MemberUtils.isLoggedIn(this) || instructor == null) {
            finish();
        } else {
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(),
                    MemberUtils.getProfileName(instructor.username, instructor.first_name, instructor.last_name),
                    getString(R.string.font_bold)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            try {
                // This lets a long instructor name scroll as a marquee, as in ForumsActivity. Any
                // failure is only logged.
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView = (TextView) titleField.get(toolbar);
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                barTitleView.setMarqueeRepeatLimit(-1);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }
            mFeaturedCoursesViewPager = findViewById(R.id.featured_courses);
            mRecentCoursesViewPager = findViewById(R.id.recent_courses);
            initFeaturedCourses();
            initRecentCourses();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("obronix_data_refreshed");
            // The receiver is registered only on the logged-in path, after the first load of both
            // lists.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Loads up to ten of the instructor's courses, ordered by student count. When there are
     * results, the pager's parent container is shown and the pager opens on its last page (count -
     * 1, so page 9 of 10). When there are none, the whole container is hidden. Each call makes a
     * new adapter, so a refresh replaces the earlier list.
     */
    private void initFeaturedCourses() {
        ArrayList<Course> featured_courses = mDB.searchCourses("SELECT * FROM courses WHERE instructor = " + instructor.id
                + " ORDER BY students DESC LIMIT 10");
        if (featured_courses.size() > 0) {
            ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.VISIBLE);
            CourseAdapter adapter_featured_courses = new CourseAdapter(this);
            adapter_featured_courses.setItems(featured_courses);
            mFeaturedCoursesViewPager.setAdapter(adapter_featured_courses);
            mFeaturedCoursesViewPager.setCurrentItem(adapter_featured_courses.getCount() - 1);
        } else {
            ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * This follows the same steps as initFeaturedCourses, but for the ten newest courses by time.
     */
    private void initRecentCourses() {
        ArrayList<Course> recent_courses = mDB.searchCourses("SELECT * FROM courses WHERE instructor = " + instructor.id
                + " ORDER BY time DESC LIMIT 10");
        if (recent_courses.size() > 0) {
            ((View) mRecentCoursesViewPager.getParent()).setVisibility(View.VISIBLE);
            CourseAdapter adapter_recent_courses = new CourseAdapter(this);
            adapter_recent_courses.setItems(recent_courses);
            mRecentCoursesViewPager.setAdapter(adapter_recent_courses);
            mRecentCoursesViewPager.setCurrentItem(adapter_recent_courses.getCount() - 1);
        } else {
            ((View) mRecentCoursesViewPager.getParent()).setVisibility(View.GONE);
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * The field initializer runs at construction, so the receiver exists before onCreate registers
     * it, and onDestroy unregisters that same instance.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initFeaturedCourses();
                initRecentCourses();
            }
        }
    };
}

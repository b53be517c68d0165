/*
 * Shows the signed-in member's subscribed courses in two pagers: one ranked by student count and
 * one by the time column. Both lists are read from the local database through
 * DatabaseOpenHelper.searchCourses. onCreate finishes at once when no one is logged in. Otherwise
 * it sets a scrolling toolbar title, fills both pagers and registers a receiver that fills them
 * again on each "obronix_data_refreshed" broadcast. onDestroy closes the database helper and
 * unregisters the receiver.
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
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.WrapContentViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MyCoursesActivity extends AppCompatActivity {
    private static final String TAG = MyCoursesActivity.class.getCanonicalName();

    private View rootLayout;
    private WrapContentViewPager mFeaturedCoursesViewPager;
    private WrapContentViewPager mRecentCoursesViewPager;
    private DatabaseOpenHelper mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_courses);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        // The helper is already open at this point, and onDestroy still runs after finish(), so
        // closeDB and unregisterReceiver run even on this early exit. LocalBroadcastManager simply
        // ignores a receiver that was never registered.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        // A non-empty title is set first because this makes Toolbar create its title view, which
        // the reflection below reads.
        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.my_courses), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Make the toolbar title scroll as a marquee
        try {
            // Reads Toolbar's private mTitleTextView. If the field is missing, or the view is null
            // and causes a NullPointerException, the exception is logged and the title keeps its
            // normal truncation.
            Field field = toolbar.getClass().getDeclaredField("mTitleTextView");
            field.setAccessible(true);
            TextView actionBarTitle = (TextView) field.get(toolbar);
            actionBarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            actionBarTitle.setFocusable(true);
            actionBarTitle.setFocusableInTouchMode(true);
            actionBarTitle.requestFocus();
            actionBarTitle.setSingleLine(true);
            // Marquee text scrolls only while the view is selected. A repeat limit of -1 repeats
            // the scrolling forever.
            actionBarTitle.setSelected(true);
            actionBarTitle.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        mFeaturedCoursesViewPager = findViewById(R.id.featured_courses);
        mRecentCoursesViewPager = findViewById(R.id.recent_courses);

        initFeaturedCourses();
        initRecentCourses();
        IntentFilter filter = new IntentFilter();
        filter.addAction("obronix_data_refreshed");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initFeaturedCourses();
                initRecentCourses();
            }
        }
    };

    private void initFeaturedCourses() {
        // Returns at most the 10 subscribed courses with the most students, highest first.
        ArrayList<Course> featuredCourses = mDB.searchCourses("SELECT * FROM courses WHERE is_subscribed = 1 ORDER BY students DESC LIMIT 10");

        // An empty result hides the pager's parent container. The VISIBLE call below is needed so
        // that a later refresh with results shows the container again.
        if(featuredCourses.size() <= 0) {
            ((View)mFeaturedCoursesViewPager.getParent()).setVisibility(View.GONE);
            return;
        }

        ((View)mFeaturedCoursesViewPager.getParent()).setVisibility(View.VISIBLE);
        // Each call builds a new adapter and replaces the previous one, so repeated refreshes
        // never mix old and new items.
        CourseAdapter courseAdapter = new CourseAdapter(this);
        courseAdapter.setItems(featuredCourses);
        mFeaturedCoursesViewPager.setAdapter(courseAdapter);
        // The pager opens on its last page. For example, with 4 courses and one page each, it
        // opens at index 3: the course with the fewest students of the four.
        mFeaturedCoursesViewPager.setCurrentItem(courseAdapter.getCount() - 1);
    }

    private void initRecentCourses() {
        // Same flow as initFeaturedCourses, but ordered by the time column, largest value first.
        // The opening page is therefore the smallest time of the at most 10 results.
        ArrayList<Course> recentCourses = mDB.searchCourses("SELECT * FROM courses WHERE is_subscribed = 1 ORDER BY time DESC LIMIT 10");

        if(recentCourses.size() <= 0) {
            ((View)mRecentCoursesViewPager.getParent()).setVisibility(View.GONE);
            return;
        }

        ((View)mRecentCoursesViewPager.getParent()).setVisibility(View.VISIBLE);
        CourseAdapter courseAdapter = new CourseAdapter(this);
        courseAdapter.setItems(recentCourses);
        mRecentCoursesViewPager.setAdapter(courseAdapter);
        mRecentCoursesViewPager.setCurrentItem(courseAdapter.getCount() - 1);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * This function close database connection and unregisters the refresh receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDB.closeDB();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

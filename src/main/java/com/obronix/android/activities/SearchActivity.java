/*
 * Runs a substring search over the local courses table and fills two pagers with up to ten matches
 * each, one ordered by student count and the other by time, both descending. onCreate reads the
 * query and ends the activity when the member is logged out or the query is null or empty.
 * Otherwise it builds both lists and then registers the refresh receiver. onDestroy unregisters
 * the receiver and closes the database helper.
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

/**
 * Shows courses whose name or short description contains the "query" extra, in two pagers. Both
 * lists reload when the local "obronix_data_refreshed" broadcast arrives.
 */
public class SearchActivity extends AppCompatActivity {
    private static final String TAG = SearchActivity.class.getCanonicalName();

    private View rootLayout;
    private DatabaseOpenHelper mDB;

    private WrapContentViewPager mFeaturedCoursesViewPager;
    /**
     * Registered only in onCreate's success branch after both pagers are found, so a refresh works
     * on pagers that already exist.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds both lists with the stored query, giving each pager a new adapter.
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initFeaturedCourses();
                initRecentCourses();
            }
        }
    };

    private WrapContentViewPager mRecentCoursesViewPager;

    /**
     * Replaced in onCreate by the intent extra, which may be null. The check there ends the
     * activity before either search method or the receiver can run with a null query.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Create Toolbar and show it
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);

        // Get query
        query = getIntent() != null ? getIntent().getStringExtra("query") : "";

        // Check login and query
        if (!MemberUtils.isLoggedIn(this) || query == null || query.isEmpty()) {
            finish();
        } else {
            // Set activity title
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), query, getString(R.string.font_bold)));

            // Enable back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Same reflective marquee setup as the order screen; a failed field lookup is logged
            // and leaves the title static.
            try {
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

            // Featured courses
            mFeaturedCoursesViewPager = findViewById(R.id.featured_courses);

            // Recent courses
            mRecentCoursesViewPager = findViewById(R.id.recent_courses);

            // Filled once here; the receiver repeats these two calls on each refresh broadcast.
            initFeaturedCourses();
            initRecentCourses();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("obronix_data_refreshed");

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        }
    }

    private void initFeaturedCourses() {
        // Initiate featured courses view pager

        // Escape single quotes so the query stays inside the SQL string literal
        String escapedQuery = query.replace("'", "''");
        // The % on both sides makes this a substring match, and a % or _ typed in the query still
        // acts as a LIKE wildcard. Rows are ordered by students, highest first, and capped at 10.
        ArrayList<Course> items = mDB.searchCourses("SELECT * FROM courses WHERE " + "name LIKE '%" + escapedQuery + "%' OR short_description LIKE '%" + escapedQuery + "%' ORDER BY students DESC LIMIT 10");
        // With no match the pager's parent view is hidden, not only the pager.
        if (items.size() > 0) {
            ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.VISIBLE);

            CourseAdapter mAdapter = new CourseAdapter(this);
            mAdapter.setItems(items);
            mFeaturedCoursesViewPager.setAdapter(mAdapter);
            // Opens on the last page: with a count of 10 that is index 9.
            mFeaturedCoursesViewPager.setCurrentItem(mAdapter.getCount() - 1);
        } else {
            ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.GONE);
        }
    }

    private void initRecentCourses() {
        // Initiate recent courses view pager

        // Escape single quotes so the query stays inside the SQL string literal
        String escapedQuery = query.replace("'", "''");
        // Same match as the featured list, but ordered by the time column, largest value first,
        // and also capped at 10.
        ArrayList<Course> items = mDB.searchCourses("SELECT * FROM courses WHERE " + "name LIKE '%" + escapedQuery + "%' OR short_description LIKE '%" + escapedQuery + "%' ORDER BY time DESC LIMIT 10");
        if (items.size() > 0) {
            ((View) mRecentCoursesViewPager.getParent()).setVisibility(View.VISIBLE);

            CourseAdapter mAdapter = new CourseAdapter(this);
            mAdapter.setItems(items);
            mRecentCoursesViewPager.setAdapter(mAdapter);
            mRecentCoursesViewPager.setCurrentItem(mAdapter.getCount() - 1);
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

        // Pairs with the registration in onCreate's success branch.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

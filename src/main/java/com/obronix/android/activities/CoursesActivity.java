/*
 * Shows two horizontal pagers of course cards read from the local database. One pager holds up to
 * ten courses ordered by student count, and the other holds up to ten ordered by the time column,
 * largest first. onCreate builds the database helper and sends a logged-out user away before any
 * view setup. It then styles the toolbar, fills both pagers and registers a local broadcast
 * receiver. Each refresh action reruns both fill methods, which query again and replace the
 * adapters, until onDestroy closes the database and unregisters the receiver.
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
 * Screen with two sliders of courses: the ten with the most students and the ten newest. Both are
 * rebuilt whenever a "obronix_data_refreshed" local broadcast arrives. Logged-out users are sent
 * away at once.
 */
public class CoursesActivity extends AppCompatActivity
{
    private static final String TAG = CoursesActivity.class.getCanonicalName();

    /**
     * Created in onCreate before the login check and closed in onDestroy; both fill methods query
     * through it.
     */
    private DatabaseOpenHelper mDB;
    private View rootLayout;
    private WrapContentViewPager mFeaturedCoursesViewPager;
    private WrapContentViewPager mRecentCoursesViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);

        // Checked only after the helper is built, so even the early finish leaves onDestroy a
        // helper to close.
        if (!MemberUtils.isLoggedIn(this))
        {
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.courses), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Let a long toolbar title scroll as a marquee
        try
        {
            // Reads the toolbar's private title view, so it has to run after the title is set
            // above. A missing field, or a field that holds no view, throws, and the catch below
            // only logs it, leaving an ordinary title.
            Field field = toolbar.getClass().getDeclaredField("mTitleTextView");

            field.setAccessible(true);
            TextView titleTextView = (TextView) field.get(toolbar);

            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleTextView.setFocusable(true);
            titleTextView.setFocusableInTouchMode(true);
            titleTextView.requestFocus();
            titleTextView.setSingleLine(true);
            titleTextView.setSelected(true);
            // A limit of -1 repeats the marquee without end; the focus and selected calls above
            // are what let a single-line TextView start scrolling.
            titleTextView.setMarqueeRepeatLimit(-1);
        }
        catch (Exception ex)
        {
            LogUtils.e(1, TAG, Log.getStackTraceString(ex));
        }

        mFeaturedCoursesViewPager = findViewById(R.id.featured_courses);
        mRecentCoursesViewPager = findViewById(R.id.recent_courses);

        // Must come after both pagers are looked up, since each fill method uses its pager and the
        // pager's parent.
        initFeaturedCourses();
        initRecentCourses();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obronix_data_refreshed");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void initFeaturedCourses()
    {
        ArrayList<Course> itemsList = mDB.searchCourses("SELECT * FROM courses ORDER BY students DESC LIMIT 10");
        // An empty result hides the pager's parent view, so anything the layout groups with the
        // pager, such as a heading, disappears too. A later refresh that finds rows makes it
        // visible again below.
        if (itemsList.size() <= 0)
        {
            ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.GONE);
            return;
        }

        ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.VISIBLE);

        CourseAdapter sliderAdapter = new CourseAdapter(this);
        sliderAdapter.setItems(itemsList);
        mFeaturedCoursesViewPager.setAdapter(sliderAdapter);

        // Opens on the adapter's last page. The empty check above ensures at least one course was
        // passed in, so with ten rows and one page per course this is index 9.
        mFeaturedCoursesViewPager.setCurrentItem(sliderAdapter.getCount() - 1);
    }

    private void initRecentCourses()
    {
        ArrayList<Course> itemsList = mDB.searchCourses("SELECT * FROM courses ORDER BY time DESC LIMIT 10");
        if (itemsList.size() <= 0)
        {
            ((View) mRecentCoursesViewPager.getParent()).setVisibility(View.GONE);
            return;
        }

        ((View) mRecentCoursesViewPager.getParent()).setVisibility(View.VISIBLE);

        CourseAdapter sliderAdapter = new CourseAdapter(this);
        sliderAdapter.setItems(itemsList);
        mRecentCoursesViewPager.setAdapter(sliderAdapter);

        mRecentCoursesViewPager.setCurrentItem(sliderAdapter.getCount() - 1);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    /**
     * Rebuilds both pagers from fresh queries on every refresh broadcast, so each pager also jumps
     * back to its last page.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("obronix_data_refreshed"))
            {
                initFeaturedCourses();
                initRecentCourses();
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Closes the helper opened in onCreate and removes the receiver so no refresh reaches a
        // destroyed screen.
        mDB.closeDB();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

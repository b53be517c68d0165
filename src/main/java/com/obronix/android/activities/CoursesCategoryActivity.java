/*
 * Shows one course category as two pagers of up to ten courses each, one ordered by student count
 * and one by the time column. Both pagers only take courses whose categories text holds the
 * category id. onCreate reads the id from the intent extra "id" and closes at once for a
 * logged-out user or a missing id. It then looks the category up, and a category with children is
 * handed to the categories list screen with the same id while this screen finishes. Otherwise both
 * pagers are filled and a local broadcast receiver refills them on each refresh action until
 * onDestroy.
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
import com.obronix.android.model.CoursesCategory;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.WrapContentViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CoursesCategoryActivity extends AppCompatActivity
{
    private static final String TAG = CoursesCategoryActivity.class.getCanonicalName();

    private DatabaseOpenHelper mDB;
    private View rootLayout;
    /**
     * Category id from the intent; 0 means none and closes the screen.
     */
    private long parent = 0;
    /**
     * Null when the local database has no row for the id, and then the title falls back to the
     * generic string.
     */
    private CoursesCategory parentCategory = null;
    private WrapContentViewPager mFeaturedCoursesViewPager;
    private WrapContentViewPager mRecentCoursesViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses_category);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);

        parent = getIntent() != null ? getIntent().getLongExtra("id", 0) : 0;

        if (!MemberUtils.isLoggedIn(this) || parent == 0)
        {
            finish();
            return;
        }

        // Runs only once the id is known to be non-zero; the children list checked below comes
        // from this call's result.
        parentCategory = mDB.getCoursesCategory(parent, true);

        // A category with subcategories is shown as a list of categories instead. A category the
        // local database does not hold keeps the generic title and lists the courses tagged with
        // the id.
        if (parentCategory != null && parentCategory.children.size() > 0)
        {
            Intent intent = new Intent(this, CoursesCategoriesActivity.class);
            // Passes the same id so the list screen shows this category's subcategories under its
            // name.
            intent.putExtra("id", parent);
            startActivity(intent);
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), parentCategory != null ? parentCategory.name : getString(R.string.categories), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Let a long toolbar title scroll as a marquee
        try
        {
            // Same toolbar marquee as on the other course screens: it depends on the title being
            // set first, and any failure is only logged.
            Field field = toolbar.getClass().getDeclaredField("mTitleTextView");

            field.setAccessible(true);
            TextView titleTextView = (TextView) field.get(toolbar);

            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleTextView.setFocusable(true);
            titleTextView.setFocusableInTouchMode(true);
            titleTextView.requestFocus();
            titleTextView.setSingleLine(true);
            titleTextView.setSelected(true);
            titleTextView.setMarqueeRepeatLimit(-1);
        }
        catch (Exception ex)
        {
            LogUtils.e(1, TAG, Log.getStackTraceString(ex));
        }

        mFeaturedCoursesViewPager = findViewById(R.id.featured_courses);
        mRecentCoursesViewPager = findViewById(R.id.recent_courses);

        initFeaturedCourses();
        initRecentCourses();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obronix_data_refreshed");

        // Registered only past the redirect and the early exits, after both pagers are found,
        // because the receiver uses the pagers.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void initFeaturedCourses()
    {
        // Matches the id wrapped in double quotes anywhere in the categories text. For id 12 the
        // pattern is %"12"%, which matches text containing "12" with its quotes but not "123".
        // Because parent is a long, the value spliced into the query is always a number.
        ArrayList<Course> itemsList = mDB.searchCourses("SELECT * FROM courses WHERE categories LIKE '%\"" + parent + "\"%' ORDER BY students DESC LIMIT 10");
        // No matching course hides the pager's parent view; the next refresh shows it again if
        // rows appear.
        if (itemsList.size() <= 0)
        {
            ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.GONE);
            return;
        }

        ((View) mFeaturedCoursesViewPager.getParent()).setVisibility(View.VISIBLE);

        CourseAdapter sliderAdapter = new CourseAdapter(this);
        sliderAdapter.setItems(itemsList);
        mFeaturedCoursesViewPager.setAdapter(sliderAdapter);

        // Starts on the last page; the list is known to be non-empty here.
        mFeaturedCoursesViewPager.setCurrentItem(sliderAdapter.getCount() - 1);
    }

    private void initRecentCourses()
    {
        // Same category match as the featured pager, ordered by the time column from largest down.
        ArrayList<Course> itemsList = mDB.searchCourses("SELECT * FROM courses WHERE categories LIKE '%\"" + parent + "\"%' ORDER BY time DESC LIMIT 10");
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
     * Reruns both category queries on each refresh broadcast, replacing the adapters and resetting
     * each pager to its last page.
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

        mDB.closeDB();

        // The helper exists on every path because it is created before the early exits, so it is
        // always closed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

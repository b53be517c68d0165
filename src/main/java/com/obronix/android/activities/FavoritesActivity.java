/*
 * Shows the member's liked courses and liked products in two horizontal pagers, hiding each
 * section when it has no rows. Both lists come from raw SQL through a DatabaseOpenHelper that is
 * opened in onCreate and closed in onDestroy. A local "obronix_data_refreshed" broadcast rebuilds
 * both pagers with fresh adapters.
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
import com.obronix.android.adapters.ProductPagerAdapter;
import com.obronix.android.model.Course;
import com.obronix.android.model.Product;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.WrapContentViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FavoritesActivity extends AppCompatActivity {
    private final static String TAG = FavoritesActivity.class.getCanonicalName();

    private DatabaseOpenHelper mDB;
    private View rootLayout;

    //views
    private WrapContentViewPager mCoursesViewPager;
    private WrapContentViewPager mProductsViewPager;
    private WrapContentViewPager mExamplesViewPager;

    //broadcast
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initCourses();
                initProducts();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        // A logged-out member never gets the pagers or the receiver set up.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        } else {
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.favorites), getString(R.string.font_bold)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            try {
                // Makes the toolbar title a looping marquee through the private title view; if
                // this fails, it only logs.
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

            //viewPagers
            mCoursesViewPager = findViewById(R.id.courses);
            mProductsViewPager = findViewById(R.id.products);

            initCourses();
            initProducts();

            //broadcast
            IntentFilter filter = new IntentFilter();
            filter.addAction("obronix_data_refreshed");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }
    }

    /**
     * Lists liked courses, most students first. The visibility change is made on the pager's
     * parent, so the whole section hides when nothing is liked. Each call builds a new adapter, so
     * a refresh drops the old pages.
     */
    private void initCourses() {
        ArrayList<Course> courses = mDB.searchCourses("SELECT * FROM courses WHERE is_liked = 1 ORDER BY students DESC");
        if (courses.size() > 0) {
            ((View) mCoursesViewPager.getParent()).setVisibility(View.VISIBLE);
            //viewPager
            CourseAdapter pagerAdapter = new CourseAdapter(FavoritesActivity.this);
            pagerAdapter.setItems(courses);
            mCoursesViewPager.setAdapter(pagerAdapter);
            // Starts on the last page; with three liked courses this selects index 2.
            mCoursesViewPager.setCurrentItem(pagerAdapter.getCount() - 1);
        } else {
            ((View) mCoursesViewPager.getParent()).setVisibility(View.GONE);
        }
    }

    private void initProducts() {
        //fetch
        ArrayList<Product> products = mDB.searchProducts("SELECT * FROM products WHERE is_liked = 1 ORDER BY id DESC");
        if (products.size() > 0) {
            ((View) mProductsViewPager.getParent()).setVisibility(View.VISIBLE);
            //viewPager
            ProductPagerAdapter productPagerAdapter = new ProductPagerAdapter(FavoritesActivity.this);
            productPagerAdapter.setItems(products);
            mProductsViewPager.setAdapter(productPagerAdapter);
            // Opens on the last page, the same way as the course pager.
            mProductsViewPager.setCurrentItem(productPagerAdapter.getCount() - 1);
        } else {
            ((View) mProductsViewPager.getParent()).setVisibility(View.GONE);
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
        // Balances the registration in onCreate so no refresh reaches this activity after it is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

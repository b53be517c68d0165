/*
 * Lists the subcategories of one course category in a two-column staggered grid, read once from
 * the local database when the screen is created. The category id comes from the intent extra "id",
 * and is 0 when absent. A non-zero id is looked up to supply the toolbar title, which falls back
 * to the generic categories string when the id is 0 or the lookup returns null. Logged-out users
 * are sent away before any view setup, and onDestroy closes the helper. No refresh receiver is
 * registered, so the grid stays as first loaded.
 */
package com.obronix.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obronix.android.R;
import com.obronix.android.adapters.CoursesCategoryAdapter;
import com.obronix.android.model.CoursesCategory;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.SpacesItemDecoration;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CoursesCategoriesActivity extends AppCompatActivity
{
    private static final String TAG = CoursesCategoriesActivity.class.getCanonicalName();

    private DatabaseOpenHelper mDB;
    private View rootLayout;
    /**
     * Category id whose children are listed; 0 when the intent carries none.
     */
    private long parent = 0;
    private CoursesCategory parentCategory = null;
    private RecyclerView categoriesView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses_categories);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);

        rootLayout = findViewById(R.id.root_layout);

        parent = getIntent() != null ? getIntent().getLongExtra("id", 0) : 0;

        // Skipped for 0, which leaves parentCategory null and the title generic.
        if (parent != 0)
            parentCategory = mDB.getCoursesCategory(parent, false);

        if (!MemberUtils.isLoggedIn(this))
        {
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), parentCategory != null ? parentCategory.name : getString(R.string.categories), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Let a long toolbar title scroll as a marquee
        try
        {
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

        categoriesView = findViewById(R.id.categories);
        // Two columns laid out top to bottom; each child category is one cell.
        categoriesView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        categoriesView.setHasFixedSize(true);
        // The gap between cells is the divider_thick dimension, converted to pixels.
        categoriesView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.divider_thick)));

        initCategories();
    }

    private void initCategories()
    {
        // Selects rows whose parent column equals the id, so id 0 lists the rows stored with
        // parent 0. An empty result still gets an adapter, which leaves an empty grid rather than
        // hiding the view.
        ArrayList<CoursesCategory> children = mDB.searchCourseCategories("SELECT * FROM courses_categories WHERE parent = '" + parent + "'");

        CoursesCategoryAdapter categoriesAdapter = new CoursesCategoryAdapter(this);
        categoriesAdapter.setItems(children);
        categoriesView.setAdapter(categoriesAdapter);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mDB.closeDB();
    }
}

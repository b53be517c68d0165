/*
 * Tests browsing: the category tree, toolbar search, a course page with its instructor, and liking
 * a course. The file also hosts the static helpers that CourseAccessTest imports. `views` walks a
 * view tree depth-first and collects the views with a given id; `texts` and `clickRow` build on
 * it. `pages` and `clickPage` step a ViewPager with `setCurrentItem` and use `currentPage` to find
 * the child that sits at the pager's scroll offset. `reopenMain` and `openCourse` reach screens
 * the way a user would, through the home grid and sliders, and wait on the asynchronous loads they
 * trigger.
 */
package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.CoursesActivity;
import com.obronix.android.activities.CoursesCategoriesActivity;
import com.obronix.android.activities.CoursesCategoryActivity;
import com.obronix.android.activities.FavoritesActivity;
import com.obronix.android.activities.InstructorActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.SearchActivity;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.State;

/** Browsing courses: category tree, search, a course page with its instructor, likes. Helpers for the course tests. */
public class CoursesTest extends AppTestCase {

    @Test
    public void categoryTreeLeadsToFeaturedAndRecentCourses() {
        MainActivity main = signInAndSync("09120000601");
        // The sync stores Programming before its child; a read from the cache lists the child too.
        assertEquals(1, new DatabaseOpenHelper(context).getCoursesCategory(1, false).children.size());
        drawer(main, R.id.categories);
        CoursesCategoriesActivity roots = next(main, CoursesCategoriesActivity.class);
        // The category grid fills asynchronously, so this waits for both root names before
        // comparing them.
        waitFor("the root categories", () -> texts(roots.findViewById(R.id.categories), R.id.name).size() == 2);
        assertEquals(List.of("Programming", "Design"), texts(roots.findViewById(R.id.categories), R.id.name));

        // Programming has a child, so its screen hands over to a grid of its children.
        clickRow(roots.findViewById(R.id.categories), "Programming");
        CoursesCategoryActivity programming = next(roots, CoursesCategoryActivity.class);
        // Programming has a child, so its category screen starts the child grid and finishes
        // itself. `next(programming, ...)` then yields that grid.
        assertTrue(programming.isFinishing());
        CoursesCategoriesActivity children = next(programming, CoursesCategoriesActivity.class);
        waitFor("the child category", () -> texts(children.findViewById(R.id.categories), R.id.name).equals(List.of("Android")));

        clickRow(children.findViewById(R.id.categories), "Android");
        CoursesCategoryActivity android = next(children, CoursesCategoryActivity.class);
        // Android has no children, so its own category screen stays open and shows courses.
        assertFalse(android.isFinishing());
        // Featured by students (80, 40), recent by time (1 and 2 days old).
        assertEquals(List.of("Android Basics", "Kotlin in Practice"), pages(android.findViewById(R.id.featured_courses)));
        assertEquals(List.of("Android Basics", "Kotlin in Practice"), pages(android.findViewById(R.id.recent_courses)));

        clickPage(android.findViewById(R.id.recent_courses), "Kotlin in Practice");
        assertEquals("Kotlin in Practice", text(next(android, CourseActivity.class), R.id.name));

        // An id the local catalogue does not hold opens with the generic title and no courses.
        CoursesCategoryActivity gone = Robolectric.buildActivity(CoursesCategoryActivity.class,
                new android.content.Intent(context, CoursesCategoryActivity.class).putExtra("id", 99L)).setup().get();
        assertFalse(gone.isFinishing());
        assertEquals("Categories", gone.getSupportActionBar().getTitle().toString());
        // With no courses, the featured slider's parent is hidden rather than shown empty.
        assertEquals(View.GONE, ((View) gone.findViewById(R.id.featured_courses).getParent()).getVisibility());
    }

    @Test
    public void toolbarSearchFindsCoursesByNameAndAnEmptySearchCloses() {
        MainActivity main = signInAndSync("09120000602");
        // The search view is the toolbar menu's action view. It must be expanded with
        // `setIconified(false)` before `setQuery(..., true)` submits and starts SearchActivity.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("kotlin", true);
        SearchActivity found = next(main, SearchActivity.class);
        // The lowercase "kotlin" still finds "Kotlin in Practice", and only that course.
        assertEquals(List.of("Kotlin in Practice"), pages(found.findViewById(R.id.featured_courses)));
        assertEquals(List.of("Kotlin in Practice"), pages(found.findViewById(R.id.recent_courses)));

        SearchActivity empty = Robolectric.buildActivity(SearchActivity.class,
                new android.content.Intent(context, SearchActivity.class).putExtra("query", "")).setup().get();
        // An empty query makes SearchActivity finish straight away instead of listing results.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void coursePageShowsItsDetailsAndTheInstructorPageListsTheirCourses() {
        CourseActivity course = openCourse(signInAndSync("09120000603"), "Android Basics");
        // Prices carry grouping commas and are shown in Persian digits through `fa`, followed by
        // "Toman".
        assertEquals(fa("150,000") + " Toman", text(course, R.id.price));
        assertEquals(fa("200,000") + " Toman", text(course, R.id.old_price));
        assertEquals(fa("80") + " دانشجو", text(course, R.id.students));
        // The ratings [0, 0, 1, 1, 2] count reviewers from one to five stars, so (4 + 5 + 2×5) / 4
        // = 19 / 4 = 4.75. That is not what is shown; 4.25 comes from (3 + 4 + 2×5) / 4, so the
        // counts are read with a different star mapping than the plain one.
        assertEquals(fa("4.25"), text(course, R.id.rating));
        // Ratings [0, 0, 1, 1, 2] of 4 reviewers: one star to five stars.
        assertEquals(List.of("%0", "%0", "%25", "%25", "%50"), texts(course.findViewById(R.id.ratings), R.id.percent));
        assertEquals(List.of("Getting started", "Welcome", "Your first project", "Going further", "Setup notes", "Chapter slides"),
                texts(course.findViewById(R.id.content), R.id.name));
        List<Integer> locks = new ArrayList<>();
        for (View lock : views(course.findViewById(R.id.content), R.id.lock)) locks.add(lock.getVisibility());
        // Only lecture rows have a lock view, so the four entries are Welcome, Your first project,
        // Setup notes and Chapter slides in tree order. The lock is visible on the paid two.
        assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE), locks);
        assertEquals("Sara Ahmadi", text(course, R.id.instructor));
        assertEquals("Add to cart", text(course, R.id.watch));
        // Opening the course page makes the app report a view, and the wait ends when the server's
        // counter reads 501.
        waitFor("the view to be counted", () -> server.state().courses.get(1L).get("views").getAsInt() == 501);

        course.findViewById(R.id.instructor_view).performClick();
        InstructorActivity instructor = next(course, InstructorActivity.class);
        assertEquals(List.of("Android Basics", "Kotlin in Practice"), pages(instructor.findViewById(R.id.featured_courses)));
        assertEquals(List.of("Android Basics", "Kotlin in Practice"), pages(instructor.findViewById(R.id.recent_courses)));
    }

    @Test
    public void aLikeThenAnUnlikeFlipTheHeartAndTheFavorites() {
        MainActivity main = signInAndSync("09120000607");
        State.Member member = server.state().memberByMobile("09120000607");
        CourseActivity course = openCourse(main, "Android Basics");
        ImageView heart = course.findViewById(R.id.like);
        // `getCreatedFromResId` shows which drawable resource the heart currently holds.
        assertEquals(R.drawable.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());

        heart.performClick();
        // The heart fills before the server answers; the server's record is only awaited
        // afterwards.
        assertEquals(R.drawable.ic_heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor("the like", () -> member.likedCourses.contains(1L));
        waitForSnackbar(course, "Added to your favorites");
        drawer(main, R.id.favorites);
        FavoritesActivity favorites = next(main, FavoritesActivity.class);
        assertEquals(List.of("Android Basics"), pages(favorites.findViewById(R.id.courses)));

        heart.performClick();
        assertEquals(R.drawable.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor("the unlike", () -> !member.likedCourses.contains(1L));
        // The server's 2xx other than 200 means "now unliked": the heart stays empty.
        waitForSnackbar(course, "Removed from your favorites");
        // The heart is checked again after the snackbar, so the server's answer did not flip it
        // back.
        assertEquals(R.drawable.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        drawer(main, R.id.favorites);
        FavoritesActivity none = next(main, FavoritesActivity.class);
        // With no favorites, the slider's parent is hidden.
        assertEquals(View.GONE, ((View) none.findViewById(R.id.courses).getParent()).getVisibility());
    }

    // ---- helpers ----

    /** Starts the main screen again, as opening the app does, and waits for its sync. */
    static MainActivity reopenMain(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // `data_timestamp` is saved by each sync. This waits for it to change and so relies on the
        // new sync storing a different value from the one read here.
        long before = prefs.getLong("data_timestamp", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the second sync", () -> prefs.getLong("data_timestamp", 0) != before);
        return main;
    }

    /** Home grid's first item (courses), then the course's page in the featured slider. */
    static CourseActivity openCourse(MainActivity main, String name) {
        RecyclerView menu = main.findViewById(R.id.menu);
        // The home grid is filled asynchronously; its first child is the courses entry.
        waitFor("the home grid", () -> menu.getChildCount() > 0);
        menu.getChildAt(0).performClick();
        CoursesActivity courses = next(main, CoursesActivity.class);
        clickPage(courses.findViewById(R.id.featured_courses), name);
        return next(courses, CourseActivity.class);
    }

    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    static String fa(String digits) {
        return StringUtils.toPersianDigits(digits);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Texts of the views with this id under root, in tree order. */
    static List<String> texts(View root, int id) {
        // Each match is cast to TextView, so the id must belong only to text views under `root`.
        List<String> out = new ArrayList<>();
        for (View v : views(root, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        // The walk is preorder: a parent counts before its children, which gives the tree order
        // that the list comparisons depend on.
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    /** The page a slider shows now: the child lying where the slider has scrolled to. */
    static View currentPage(ViewPager pager) {
        // After `setCurrentItem(i, false)` the pager may not be laid out yet. The wait ends when
        // some child with a nonzero width starts exactly at `getScrollX()`. For example, with
        // pages 1080 wide, page 2 lies at left 2160 when scrollX is 2160.
        waitFor("the slider's layout", () -> {
            for (int c = 0; c < pager.getChildCount(); c++)
                if (pager.getChildAt(c).getLeft() == pager.getScrollX() && pager.getChildAt(c).getWidth() > 0) return true;
            return false;
        });
        // A second pass picks that child. The width test is not repeated here because the wait has
        // already seen the page laid out.
        for (int c = 0; c < pager.getChildCount(); c++)
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) return pager.getChildAt(c);
        throw new AssertionError();
    }

    /** Course names of a slider, page by page from the first. */
    static List<String> pages(ViewPager pager) {
        List<String> names = new ArrayList<>();
        // The pager jumps to each page without animation, so `currentPage` can find it as soon as
        // layout is done.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            names.add(((TextView) currentPage(pager).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Swipes the slider to the course's page and taps it. */
    static void clickPage(ViewPager pager, String name) {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            View page = currentPage(pager);
            // The first page whose course name matches is tapped, and later pages are not looked
            // at.
            if (((TextView) page.findViewById(R.id.name)).getText().toString().equals(name)) {
                page.performClick();
                return;
            }
        }
        throw new AssertionError("no page " + name);
    }

    /** Taps the row (the nearest clickable view) that shows this name under root. */
    static void clickRow(View root, String name) {
        // Rows are searched in tree order, and only the first view whose name matches is used.
        for (View v : views(root, R.id.name)) {
            if (!((TextView) v).getText().toString().equals(name)) continue;
            View row = v;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            return;
        }
        // The failure message lists every name found under root, so a wrong or missing row is easy
        // to spot.
        throw new AssertionError("no " + name + " in " + texts(root, R.id.name));
    }
}

package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.StoriesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Set;

import backend.State;

/**
 * The strip lists courses with live stories, newest first: page 0 is course 3 (one image story),
 * page 1 is course 1 (story 2, a video, then story 1, an image linking course 1).
 */
public class StoriesTest extends AppTestCase {

    @Test
    public void stripOpensTheTappedCourseRunsItsStoriesAndMarksThemSeen() {
        signInAndSync("09120000201");
        realFrames();
        State state = server.state();
        State.Member member = state.memberByMobile("09120000201");
        long synced = PreferenceManager.getDefaultSharedPreferences(context).getLong("data_timestamp", 0);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout strip = home.get().findViewById(R.id.stories);
        // this start's own sync ends before a story is seen, or it would store the server's answer over it
        waitFor("the main screen's sync", () -> PreferenceManager.getDefaultSharedPreferences(context).getLong("data_timestamp", 0) != synced);
        waitFor("the stories strip", () -> strip.getChildCount() == 2);
        assertEquals(color(R.color.custom_red), ring(strip, 0));
        assertEquals(color(R.color.custom_red), ring(strip, 1));

        strip.getChildAt(1).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(StoriesActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<StoriesActivity> viewer = Robolectric.buildActivity(StoriesActivity.class, open).setup();
        StoriesActivity stories = viewer.get();
        home.pause();
        assertEquals(1, ((ViewPager2) stories.findViewById(R.id.viewPager)).getCurrentItem());
        View page = page(stories, 1);
        assertEquals("Android Basics", text(page, R.id.storyDisplayCourse));
        ViewGroup bars = page.findViewById(R.id.storiesProgressView);
        assertEquals(2, bars.getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.storyDisplayVideo).getVisibility());
        assertTrue(progress(bars, 0) < 1);
        waitFor("the view of story 2", () -> views(state, 2) == 1);

        // the video's bar runs out and the image story follows on the second bar
        waitFor("the second story", () -> page.findViewById(R.id.storyDisplayImage).getVisibility() == View.VISIBLE);
        assertEquals(1f, progress(bars, 0), 0);
        waitFor("the second bar", () -> progress(bars, 1) > 0);
        assertTrue(progress(bars, 1) < 1);
        waitFor("the view of story 1", () -> views(state, 1) == 1);

        // back from the background, the page goes on with the story it shows
        viewer.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, page.findViewById(R.id.storyDisplayImage).getVisibility());
        assertEquals(1f, progress(bars, 0), 0);
        waitFor("the second bar again", () -> progress(bars, 1) > 0);

        swipeUp(page.findViewById(R.id.next));
        CourseActivity course = next(stories, CourseActivity.class);
        assertEquals(1L, course.getIntent().getLongExtra("id", 0));
        waitFor("the click of story 1", () -> state.stories.get(1L).get("clicks").getAsInt() == 1);

        home.resume();
        assertEquals(color(R.color.gray), ring(strip, 1));
        assertEquals(color(R.color.custom_red), ring(strip, 0));
        assertEquals(Set.of(1L, 2L), member.seenStories);
        assertEquals(1, views(state, 2));
    }

    /**
     * A finished last bar moves to the next course; next and previous taps move between stories,
     * and past the ends between courses: before the first course nothing moves, after the last the
     * viewer closes. A story seen again is not counted again.
     */
    @Test
    public void tapsMoveBetweenStoriesAndPagesAtTheEnds() {
        State state = server.state();
        // course 3's one story is a video here
        state.stories.get(3L).addProperty("type", "video");
        state.stories.get(3L).add("media", state.stories.get(2L).get("media"));
        MainActivity main = signInAndSync("09120000202");
        realFrames();
        LinearLayout strip = main.findViewById(R.id.stories);
        waitFor("the stories strip", () -> strip.getChildCount() == 2);
        strip.getChildAt(0).performClick();
        StoriesActivity stories = next(main, StoriesActivity.class);
        ViewPager2 pager = stories.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Design Principles", text(page(stories, 0), R.id.storyDisplayCourse));

        tap(page(stories, 0), R.id.previous);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(stories.isFinishing());

        waitFor("the next course after the last bar", () -> pager.getCurrentItem() == 1);
        View course1 = page(stories, 1);
        ViewGroup bars = course1.findViewById(R.id.storiesProgressView);
        assertEquals(View.VISIBLE, course1.findViewById(R.id.storyDisplayVideo).getVisibility());

        tap(course1, R.id.next);
        assertEquals(View.VISIBLE, course1.findViewById(R.id.storyDisplayImage).getVisibility());
        assertEquals(1f, progress(bars, 0), 0);
        tap(course1, R.id.previous);
        assertEquals(View.VISIBLE, course1.findViewById(R.id.storyDisplayVideo).getVisibility());
        assertEquals(0f, progress(bars, 1), 0);
        assertEquals(1, pager.getCurrentItem());

        tap(course1, R.id.previous);
        assertEquals(0, pager.getCurrentItem());
        // the finished course's video is still loaded when the user comes back to it
        assertEquals(8000, ((SimpleExoPlayer) ((PlayerView) page(stories, 0).findViewById(R.id.storyDisplayVideo)).getPlayer()).getDuration());
        tap(page(stories, 0), R.id.next);
        assertEquals(1, pager.getCurrentItem());
        course1 = page(stories, 1);
        tap(course1, R.id.next);
        tap(course1, R.id.next);
        assertTrue(stories.isFinishing());

        waitFor("the views", () -> views(state, 1) == 1 && views(state, 2) == 1 && views(state, 3) == 1);
        idle(500);
        assertEquals(1, views(state, 2));
    }

    // ---- helpers ----

    /** Frames follow the looper's clock, as on a device, so a story's bar takes its whole time. */
    private static void realFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The view of a page once the pager has settled on it and its stories run. */
    private static View page(StoriesActivity stories, int position) {
        Fragment[] fragment = new Fragment[1];
        waitFor("story page " + position, () -> (fragment[0] = stories.getSupportFragmentManager().findFragmentByTag("f" + position)) != null
                && fragment[0].isResumed());
        return fragment[0].getView();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap on a tap zone; the pause after it keeps the next tap from being a double tap. */
    private static void tap(View page, int zone) {
        View view = page.findViewById(zone);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 300, 0));
        idle(400);
    }

    private static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 400, 0));
        for (int i = 1; i <= 3; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20, 400 - 80 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 80, 0));
        idle(100);
    }

    /** How far a bar is filled, 0 to 1: its front part's scale. */
    private static float progress(ViewGroup bars, int index) {
        return ((ViewGroup) bars.getChildAt(index)).getChildAt(1).getScaleX();
    }

    private static int views(State state, long story) {
        return state.stories.get(story).get("views").getAsInt();
    }

    private int ring(LinearLayout strip, int index) {
        return ((RoundedImageView) strip.getChildAt(index).findViewById(R.id.border)).getBorderColor();
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

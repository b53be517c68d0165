/*
 * Checks the lock on paid lectures, the paging of course reviews, and what a subscriber of a
 * course gets, running the app against the backend replacement. Each test signs in with its own
 * mobile number and shapes `server.state()` to decide what the app receives. It then drives the
 * screens through CoursesTest's static helpers and checks both the views and what the server
 * stored. Order matters: changes made before `signInAndSync` reach the app with the first sync.
 * The subscription in the last test is added after that sync, so `reopenMain` runs a second sync
 * to bring it in.
 */
package com.obronix.android;

import static com.obronix.android.CoursesTest.clickPage;
import static com.obronix.android.CoursesTest.clickRow;
import static com.obronix.android.CoursesTest.drawer;
import static com.obronix.android.CoursesTest.openCourse;
import static com.obronix.android.CoursesTest.pages;
import static com.obronix.android.CoursesTest.reopenMain;
import static com.obronix.android.CoursesTest.text;
import static com.obronix.android.CoursesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.CourseChaptersActivity;
import com.obronix.android.activities.CourseLectureActivity;
import com.obronix.android.activities.CourseLecturesActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.MyCoursesActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import backend.State;

/** The lock on paid lectures, reviews, and what a subscriber of a course gets. */
public class CourseAccessTest extends AppTestCase {

    @Test
    public void aFreeLectureOpensAndShowsItsActionByTypeWhileAPaidOneStaysLocked() {
        // Free lectures of two more types for course 1's second chapter, sent by the first sync.
        JsonObject chapter2 = server.state().courses.get(1L).getAsJsonArray("content").get(1).getAsJsonObject();
        // Both lectures are marked free and are added before sign-in, so the first sync delivers
        // them with the rest of the course.
        chapter2.getAsJsonArray("lectures").add(lecture("Cheat sheet", "pdf"));
        chapter2.getAsJsonArray("lectures").add(lecture("Quiz", "quiz"));
        CourseActivity course = openCourse(signInAndSync("09120000604"), "Android Basics");

        clickRow(course.findViewById(R.id.content), "Your first project");
        // "Your first project" is a paid lecture and this member has no subscription, so tapping
        // its row starts no screen at all.
        assertNull(shadowOf(course).getNextStartedActivity());

        clickRow(course.findViewById(R.id.content), "Welcome");
        CourseLectureActivity welcome = next(course, CourseLectureActivity.class);
        assertEquals("Welcome", text(welcome, R.id.name));
        assertEquals("Play video", text(welcome, R.id.action));
        // Welcome is the first lecture, so the row holding the previous button is made INVISIBLE
        // rather than GONE, and the layout keeps its space.
        assertEquals(View.INVISIBLE, ((View) welcome.findViewById(R.id.prev_lecture).getParent()).getVisibility());
        assertEquals("Your first project", text(welcome, R.id.next_lecture));
        // Its next lecture is paid: the page that opens closes at once.
        welcome.findViewById(R.id.next_lecture).performClick();
        // A paid lecture reached by the next button still gets its page started, but that page
        // finishes itself at once, unlike the tap on the course page, which starts nothing.
        assertTrue(next(welcome, CourseLectureActivity.class).isFinishing());

        clickRow(course.findViewById(R.id.content), "Going further");
        // Each pair is a lecture name and the label its action button must show. Setup notes comes
        // from the data file; the other two were added above. A null label means that type has no
        // action and the button is GONE.
        String[][] byType = {{"Setup notes", "Download file"}, {"Cheat sheet", "View PDF"}, {"Quiz", null}};
        for (String[] expected : byType) {
            clickRow(course.findViewById(R.id.content), expected[0]);
            CourseLectureActivity lecture = next(course, CourseLectureActivity.class);
            assertEquals(expected[0], text(lecture, R.id.name));
            View action = lecture.findViewById(R.id.action);
            assertEquals(expected[1] == null ? View.GONE : View.VISIBLE, action.getVisibility());
            if (expected[1] != null) assertEquals(expected[1], ((TextView) action).getText().toString());
        }
    }

    @Test
    public void reviewsLoadInPagesWithTheirReplies() {
        // 11 older reviews beside the data file's 2 make two pages of 10 and 3.
        List<State.Review> reviews = server.state().courseReviews.get(1L);
        // Eleven reviews in the second course-1 list join the two from the data file, for 13 in
        // all.
        for (int i = 1; i <= 11; i++) {
            State.Review review = new State.Review();
            review.authorName = "Reader " + i;
            review.comment = "Comment " + i;
            review.rating = 3;
            // The time is in seconds, and a larger i means an older review. Reader 1 is 200001 s
            // old and Reader 11 is 200011 s old, so with newest-first order Reader 11 must come
            // last.
            review.createdAt = System.currentTimeMillis() / 1000 - 200000 - i;
            reviews.add(review);
        }
        // Course 2 gets an empty ratings array before the sync, for the empty-reviews check at the
        // end.
        server.state().courses.get(2L).add("ratings", new JsonArray());
        MainActivity main = signInAndSync("09120000605");
        CourseActivity course = openCourse(main, "Android Basics");
        // The review form is hidden for a member who has not subscribed to the course.
        assertEquals(View.GONE, course.findViewById(R.id.my_comment).getVisibility());

        ((TabLayout) course.findViewById(R.id.tabs)).getTabAt(2).select();
        // The reviews list is filled only after the third tab, index 2, is selected, so its rows
        // appear asynchronously.
        ViewGroup comments = course.findViewById(R.id.comments);
        waitFor("the first page", () -> comments.getChildCount() == 10);
        // The first row holds a review and its reply, so the author and comment texts come in tree
        // order: the review first, then the reply.
        assertEquals(List.of("Ali Rahimi", "Sara Ahmadi"), texts(comments.getChildAt(0), R.id.author));
        assertEquals(List.of("Clear and practical.", "Thank you!"), texts(comments.getChildAt(0), R.id.comment));
        View more = course.findViewById(R.id.more_reviews);
        // After the first page of 10, more reviews remain, so the load-more button shows.
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        waitFor("the second page", () -> comments.getChildCount() == 13);
        // The second page adds the last 3 rows and leaves nothing more to fetch, so the button is
        // hidden.
        assertEquals(View.GONE, more.getVisibility());
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < 13; i++) authors.add(((TextView) comments.getChildAt(i).findViewById(R.id.author)).getText().toString());
        // `findViewById` on each row takes the row's own author. Thirteen distinct names show that
        // the two pages did not overlap.
        assertEquals(13, new HashSet<>(authors).size());
        assertEquals("Reader 11", authors.get(12));

        // A course whose ratings list is empty still loads its (no) reviews.
        CourseActivity kotlin = openCourse(main, "Kotlin in Practice");
        ((TabLayout) kotlin.findViewById(R.id.tabs)).getTabAt(2).select();
        // With no reviews, only the placeholder becomes visible, so the wait is on it and not on a
        // row count.
        waitFor("the empty reviews", () -> kotlin.findViewById(R.id.no_reviews).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSubscriberPostsAReviewWatchesByChapterAndSeesOnlyTheirCoursesInMyCourses() {
        signInAndSync("09120000606");
        State.Member member = server.state().memberByMobile("09120000606");
        // The server now lists course 1 for this member, but the app learns of it only on the next
        // sync.
        member.subscribedCourses.add(1L); // set paid by test code
        MainActivity main = reopenMain(context);

        drawer(main, R.id.my_courses);
        MyCoursesActivity mine = next(main, MyCoursesActivity.class);
        // Only the subscribed course appears, in both sliders of My courses.
        assertEquals(List.of("Android Basics"), pages(mine.findViewById(R.id.featured_courses)));
        assertEquals(List.of("Android Basics"), pages(mine.findViewById(R.id.recent_courses)));

        clickPage(mine.findViewById(R.id.featured_courses), "Android Basics");
        CourseActivity course = next(mine, CourseActivity.class);
        // For a subscriber the main button reads "Watch course"; a non-subscriber sees "Add to
        // cart" instead.
        assertEquals("Watch course", text(course, R.id.watch));
        assertEquals(View.VISIBLE, course.findViewById(R.id.my_comment).getVisibility());
        ((TextView) course.findViewById(R.id.your_comment)).setText("Worth it.");
        ((RatingBar) course.findViewById(R.id.your_rating)).setRating(4);
        course.findViewById(R.id.submit_comment).performClick();
        // The data file holds 2 reviews for course 1, so a count of 3 means the post arrived. The
        // server puts it at index 0.
        waitFor("the review to be stored", () -> server.state().courseReviews.get(1L).size() == 3);
        State.Review stored = server.state().courseReviews.get(1L).get(0);
        assertEquals("Worth it.", stored.comment);
        assertEquals(4, stored.rating);
        assertEquals(member.id, stored.author);

        course.findViewById(R.id.watch).performClick();
        CourseChaptersActivity chapters = next(course, CourseChaptersActivity.class);
        assertEquals(List.of("Getting started", "Going further"), texts(chapters.findViewById(R.id.chapters), R.id.name));
        clickRow(chapters.findViewById(R.id.chapters), "Going further");
        CourseLecturesActivity second = next(chapters, CourseLecturesActivity.class);
        assertEquals(List.of("Setup notes", "Chapter slides"), texts(second.findViewById(R.id.lectures), R.id.name));
        // Going to the previous chapter opens the first chapter's lectures and finishes the second
        // chapter's screen, so such screens do not stack.
        second.findViewById(R.id.prev_chapter).performClick();
        CourseLecturesActivity first = next(second, CourseLecturesActivity.class);
        assertTrue(second.isFinishing());
        assertEquals(List.of("Welcome", "Your first project"), texts(first.findViewById(R.id.lectures), R.id.name));

        // The paid lecture opens for the subscriber; prev and next stay within the chapter.
        clickRow(first.findViewById(R.id.lectures), "Your first project");
        CourseLectureActivity paid = next(first, CourseLectureActivity.class);
        // The same paid lecture that closed at once for a non-subscriber stays open here.
        assertFalse(paid.isFinishing());
        assertEquals("Your first project", text(paid, R.id.name));
        // "Your first project" is the last lecture of its chapter, so the next button's row is
        // INVISIBLE even though another chapter follows.
        assertEquals(View.INVISIBLE, ((View) paid.findViewById(R.id.next_lecture).getParent()).getVisibility());
        paid.findViewById(R.id.prev_lecture).performClick();
        assertEquals("Welcome", text(next(paid, CourseLectureActivity.class), R.id.name));
    }

    /**
     * The name and type are pasted into the JSON text unescaped, so they must not hold quotes. The
     * lecture is free and links to the server's `/files/notes.pdf`.
     */
    private JsonObject lecture(String name, String type) {
        return JsonParser.parseString("{\"name\":\"" + name + "\",\"time\":60,\"type\":\"" + type + "\",\"free\":true,\"image\":\"\","
                + "\"description\":\"\",\"link\":\"" + server.baseUrl() + "/files/notes.pdf\",\"downloadable\":false}").getAsJsonObject();
    }
}

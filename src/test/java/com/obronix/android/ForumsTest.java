/*
 * Exercises the forum screens against the test backend. The tests cover the three tabbed lists and
 * their orderings, asking a question, posting answers and replies, votes on questions, answers and
 * replies, and paging answers ten at a time. Each test acts through real views and dialogs, then
 * checks both what the app shows and what the backend state holds. The helpers reach views by
 * walking the layout where ids repeat on the thread screen. They also give lists a fixed, very
 * tall layout so that RecyclerView binds a holder for each row they read.
 */
package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obronix.android.activities.ForumActivity;
import com.obronix.android.activities.ForumsActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.State;

/** Forums (job 24): the three lists, asking, a thread's answers and replies, and votes. */
public class ForumsTest extends AppTestCase {

    @Test
    public void listsAskVoteAnswerAndReply() {
        // me.id is used later to find the question and the answer that this member posted.
        MainActivity main = signInAndSync("09120000901");
        State.Member me = server.state().memberByMobile("09120000901");
        ForumsActivity forums = openForums(main);
        // The same three forums come back in a different order on each tab. Tab 0 is later shown
        // to put a newly asked question first.
        assertEquals(List.of("Colour contrast", "Which course first?", "Emulator is slow"), subjects(forums, 0));
        assertEquals(List.of("Which course first?", "Emulator is slow", "Colour contrast"), subjects(forums, 1));
        assertEquals(List.of("Emulator is slow", "Colour contrast", "Which course first?"), subjects(forums, 2));

        // Asking: an empty field is stopped in the app, blank text by the server, a full one is stored.
        ask(forums, "", "Is there a dark theme?");
        // An empty subject is caught in the app before any request, so the message comes from the
        // app's own string resource.
        waitForSnackbar(forums, context.getString(R.string.enter_requested_fields));
        ask(forums, "Dark theme", " ");
        // A blank question passes the app's check, so this message is the server's reply rather
        // than an app string.
        waitForSnackbar(forums, "Enter the subject and the question");
        // Neither refused question was stored, so only the three seeded forums remain.
        assertEquals(3, server.state().forums.size());
        ask(forums, "Dark theme", "Is there a dark theme?");
        waitForSnackbar(forums, "Your question was posted");
        // The new question is found by its author because the backend assigns its id.
        State.Forum asked = server.state().forums.values().stream().filter(f -> f.author == me.id).findFirst().orElseThrow();
        assertEquals("Dark theme", asked.subject);
        assertEquals("Is there a dark theme?", asked.question);

        // A vote up is counted once; the same member's second vote is refused.
        ((View) forumRow(forums, 1, 1).findViewById(R.id.votes_up).getParent()).performClick();
        // The click goes to the parent of the vote count, which is the view that takes the tap.
        // Row 1 of tab 1 is "Emulator is slow", which is forum 1.
        waitForSnackbar(forums, "Your vote was counted");
        ((View) forumRow(forums, 1, 1).findViewById(R.id.votes_up).getParent()).performClick();
        // The same member's second tap on the same question is refused by the server.
        waitForSnackbar(forums, "You have already voted");
        // The stored count shows that only one of the two taps was counted.
        assertEquals(3, server.state().forums.get(1L).votesUp);

        // After the next sync the question leads the newest list and the vote shows.
        long synced = prefs().getLong("data_timestamp", 0);
        // A new main screen syncs again. The sync is detected by data_timestamp in preferences
        // rising above the value read just before.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the next sync", () -> prefs().getLong("data_timestamp", 0) > synced);
        forums = openForums(main);
        // The new question now leads tab 0, which moves "Emulator is slow" to position 3.
        assertEquals(List.of("Dark theme", "Colour contrast", "Which course first?", "Emulator is slow"), subjects(forums, 0));
        // Counts are shown in Persian digits, so the expected 3 is converted the same way.
        assertEquals(StringUtils.toPersianDigits("3"), ((TextView) forumRow(forums, 0, 3).findViewById(R.id.votes_up)).getText().toString());

        // A thread shows its answers with their replies; an answer and a reply are stored.
        forumRow(forums, 0, 3).performClick();
        // Row 3 of tab 0 is forum 1, and this opens its thread.
        ForumActivity thread = next(forums, ForumActivity.class);
        waitFor("the answers", () -> answers(thread).size() == 3);
        // Replies follow their answer: "That helped, thanks." is the reply under the first answer.
        assertEquals(List.of("Turn on hardware acceleration.", "That helped, thanks.", "Use a real device."), answers(thread));
        answerButton(thread).performClick();
        // An empty answer is stopped in the app with the same required-fields message.
        submitDialog(R.id.answer, "");
        waitForSnackbar(thread, context.getString(R.string.enter_requested_fields));
        answerButton(thread).performClick();
        submitDialog(R.id.answer, "Close other apps.");
        waitForSnackbar(thread, "Your answer was posted");
        // Index 1 of the answers layout is the second answer, "Use a real device.", which is
        // stored answer 1 on the backend.
        answerView(thread, 1).findViewById(R.id.reply).performClick();
        submitDialog(R.id.answer, "Which ones?");
        // The wait is on the backend: the new answer makes three stored answers, and the reply
        // lands on answer 1.
        waitFor("the reply", () -> server.state().forums.get(1L).answers.size() == 3
                && server.state().forums.get(1L).answers.get(1).replies.size() == 1);
        // The new answer is appended after the two seeded ones and is credited to this member.
        assertEquals(me.id, server.state().forums.get(1L).answers.get(2).author);
        assertEquals(3, answers(thread).size()); // the open thread is not reloaded

        // Building the screen again from the same intent loads the thread afresh from the server.
        ForumActivity reopened = Robolectric.buildActivity(ForumActivity.class, thread.getIntent()).setup().get();
        waitFor("the answers again", () -> answers(reopened).size() == 5);
        // There are five texts now: the reply follows "Use a real device." and the new answer
        // comes last.
        assertEquals(List.of("Turn on hardware acceleration.", "That helped, thanks.", "Use a real device.", "Which ones?",
                "Close other apps."), answers(reopened));
    }

    @Test
    public void answersComeInPagesOfTen() {
        State.Forum forum = server.state().forums.get(2L);
        // Twelve answers with ids 101 to 112 are added straight to forum 2 in the backend before
        // the member signs in.
        for (int i = 1; i <= 12; i++) {
            State.Answer a = new State.Answer();
            a.id = 100 + i;
            a.authorName = "Member " + i;
            a.text = "Answer " + i;
            forum.answers.add(a);
        }
        signInAndSync("09120000902");
        // The thread screen is opened directly for forum 2.
        ForumActivity thread = Robolectric.buildActivity(ForumActivity.class,
                new Intent(context, ForumActivity.class).putExtra("id", 2L)).setup().get();
        // The first load shows 10 of the 12 answers, and the more button is visible.
        waitFor("the first page", () -> answers(thread).size() == 10);
        View more = thread.findViewById(R.id.more_answers);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // Tapping more loads the remaining 2 answers after the first ten, in order, and the button
        // is then hidden.
        waitFor("the second page", () -> answers(thread).size() == 12);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 12; i++) expected.add("Answer " + i);
        assertEquals(expected, answers(thread));
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void answerVotesCountOncePerMember() {
        signInAndSync("09120000903");
        ForumActivity thread = Robolectric.buildActivity(ForumActivity.class,
                new Intent(context, ForumActivity.class).putExtra("id", 1L)).setup().get();
        // Forum 1 starts with three texts: two answers and one reply under the first answer.
        waitFor("the answers", () -> answers(thread).size() == 3);
        ((View) answerView(thread, 0).findViewById(R.id.votes_up).getParent()).performClick();
        waitForSnackbar(thread, "Your vote was counted");
        ((View) answerView(thread, 0).findViewById(R.id.votes_down).getParent()).performClick();
        // A down vote after the up vote is refused as well, so the limit is one vote per member
        // per answer, whatever the direction.
        waitForSnackbar(thread, "You have already voted");
        // The stored answer ends with 4 up votes and 0 down votes, so only the first tap counted.
        State.Answer answer = server.state().forums.get(1L).answers.get(0);
        assertEquals(4, answer.votesUp);
        assertEquals(0, answer.votesDown);

        // A reply takes its own vote.
        View reply = answerView(thread, 0).getChildAt(((ViewGroup) answerView(thread, 0)).getChildCount() - 1);
        ((View) reply.findViewById(R.id.votes_up).getParent()).performClick();
        // The reply row is the last child of the answer's view. Its vote is checked on the
        // backend's reply object.
        waitFor("the reply's vote", () -> answer.replies.get(0).votesUp == 1);

        // A fresh screen shows the stored count of 4 on the first answer.
        ForumActivity reopened = Robolectric.buildActivity(ForumActivity.class, thread.getIntent()).setup().get();
        waitFor("the answers again", () -> answers(reopened).size() == 3);
        assertEquals(StringUtils.toPersianDigits("4"), ((TextView) answerView(reopened, 0).findViewById(R.id.votes_up)).getText().toString());
    }

    // ---- helpers ----

    private android.content.SharedPreferences prefs() {
        // These are the default shared preferences, where the sync's data_timestamp is read.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Taps the home grid's forum item (position 3). */
    private ForumsActivity openForums(MainActivity main) {
        waitFor("the home menu", () -> main.findViewById(R.id.menu) != null);
        RecyclerView menu = main.findViewById(R.id.menu);
        // Without a layout pass the RecyclerView has no holders, and
        // findViewHolderForAdapterPosition would return null.
        layOut(menu);
        menu.findViewHolderForAdapterPosition(3).itemView.performClick();
        return next(main, ForumsActivity.class);
    }

    /** Selects the tab as a tap does and returns that page's list. */
    private RecyclerView forumList(ForumsActivity forums, int tab) {
        TabLayout tabs = forums.findViewById(R.id.tabs);
        tabs.getTabAt(tab).view.performClick();
        Fragment[] page = new Fragment[1];
        // Each page is found by the tag "f" followed by the tab index. The wait also requires the
        // page's view to exist, because its list is read next.
        waitFor("tab " + tab, () -> (page[0] = forums.getSupportFragmentManager().findFragmentByTag("f" + tab)) != null
                && page[0].getView() != null);
        RecyclerView list = page[0].getView().findViewById(R.id.forums);
        // The list is laid out before it is returned, so callers can read any row's holder.
        layOut(list);
        return list;
    }

    private View forumRow(ForumsActivity forums, int tab, int position) {
        RecyclerView.ViewHolder holder = forumList(forums, tab).findViewHolderForAdapterPosition(position);
        // This fails at once when the position has no bound holder, for example a position past
        // the end of the list.
        assertNotNull(holder);
        return holder.itemView;
    }

    private List<String> subjects(ForumsActivity forums, int tab) {
        RecyclerView list = forumList(forums, tab);
        List<String> subjects = new ArrayList<>();
        // Every adapter item is read. This depends on layOut having bound all of them; an unbound
        // position gives a null holder and throws.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            subjects.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.subject)).getText().toString());
        return subjects;
    }

    private static void layOut(View view) {
        // The exact 1080 by 20000 pixel size is tall enough to bind every row of these short
        // lists, not just a screen's worth.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    private void ask(ForumsActivity forums, String subject, String question) {
        // The latest dialog is taken to be the one that the ask button just opened.
        forums.findViewById(R.id.ask).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.subject)).setText(subject);
        ((EditText) dialog.findViewById(R.id.question)).setText(question);
        // The positive button submits the fields exactly as set, including empty or blank values.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void submitDialog(int field, String text) {
        // The same dialog handling serves both the answer and the reply forms, which share the
        // field id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The answers list (the forum row above it holds an "answers" count of the same id). */
    private static ViewGroup answersLayout(ForumActivity thread) {
        // The search starts from the more button, whose parent column also holds the answers list.
        // It picks the child with the answers id instead of calling findViewById.
        ViewGroup column = (ViewGroup) thread.findViewById(R.id.more_answers).getParent();
        for (int i = 0; i < column.getChildCount(); i++)
            if (column.getChildAt(i).getId() == R.id.answers) return (ViewGroup) column.getChildAt(i);
        throw new AssertionError("no answers list");
    }

    /** The "write an answer" button (the answer rows' texts share its id). */
    private static View answerButton(ForumActivity thread) {
        // The view three levels above the more button is treated as the screen root, and its last
        // child as the write button.
        ViewGroup screen = (ViewGroup) thread.findViewById(R.id.more_answers).getParent().getParent().getParent();
        return screen.getChildAt(screen.getChildCount() - 1);
    }

    private static ViewGroup answerView(ForumActivity thread, int index) {
        return (ViewGroup) answersLayout(thread).getChildAt(index);
    }

    /** The texts of the thread's answers, each followed by its replies. */
    private static List<String> answers(ForumActivity thread) {
        List<String> texts = new ArrayList<>();
        collect(answersLayout(thread), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first recursion collects every TextView with the answer id, so each answer's text
        // comes before its nested replies.
        if (view.getId() == R.id.answer && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

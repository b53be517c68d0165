/*
 * Drives the sign-in screen through Robolectric as a user would (typing a number, pressing send,
 * typing or receiving the SMS code) and checks both the screen and the fake server's state. Each
 * test reads the code the server issued from server.state().lastCodes, so sendNumber has to run
 * before any code is read. relaySms covers the automatic path by broadcasting the SMS Retriever's
 * own intent, with the code placed after CODE_PREFIX. The refused-session test also covers the
 * main screen sending a signed-out user back to sign-in.
 */
package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.obronix.android.activities.LoginActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.utils.MemberUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.State;

import static org.robolectric.Shadows.shadowOf;

/** The rules of signing in with a number and an SMS code, and the session check on the main screen. */
public class LoginRulesTest extends AppTestCase {

    /**
     * Fixed text the relayed SMS starts with; the tests put the issued code right after it, so the
     * screen has to find the code past this prefix.
     */
    private static final String CODE_PREFIX = "\u06a9\u062f \u0634\u0645\u0627: ";

    @Test
    public void emptyNumberEmptyCodeAndWrongCodeAreRefused() {
        // setup() runs create, start and resume, so the screen takes clicks right away.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.send).performClick();
        waitForSnackbar(login, login.getString(R.string.txt_enter_phone));
        // An empty number is refused before any request, so no code is issued for any number.
        assertTrue(server.state().lastCodes.isEmpty());

        sendNumber(login, "09120000002");
        login.findViewById(R.id.login).performClick();
        // The code field is still empty here, so login has to ask for the code instead of sending
        // anything.
        waitForSnackbar(login, login.getString(R.string.txt_enter_code));

        // Picks a code sure to differ from the issued one: if the server issued 12345, 54321 is
        // typed, otherwise 12345.
        String code = server.state().lastCodes.get("09120000002");
        ((EditText) login.findViewById(R.id.code)).setText(code.equals("12345") ? "54321" : "12345");
        login.findViewById(R.id.login).performClick();
        waitForSnackbar(login, "The code is not correct");
        assertFalse(MemberUtils.isLoggedIn(context));
        // A refused code creates no member on the server and starts no next screen.
        assertNull(server.state().memberByMobile("09120000002"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newMemberGetsThePresenterFieldAndARelayedCodeWaitsForTheTap() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        sendNumber(login, "09120000003");
        // No member exists for this number, so the presenter field is shown; for a known member it
        // stays hidden.
        assertTrue(login.findViewById(R.id.presenter).isShown());

        String code = server.state().lastCodes.get("09120000003");
        // The body is the prefix, the code, then a second line; only the code itself may land in
        // the code field.
        relaySms(CODE_PREFIX + code + "\nObroNix");
        waitFor("the relayed code", () -> code.equals(((EditText) login.findViewById(R.id.code)).getText().toString()));
        // A new member is not signed in by the relay: the presenter may still be typed.
        long until = System.currentTimeMillis() + 500;
        // A half-second pause gives a sign-in started by the relay time to happen, so the checks
        // below show that it did not happen.
        waitFor("half a second", () -> System.currentTimeMillis() > until);
        assertTrue(server.state().lastCodes.containsKey("09120000003"));
        assertFalse(MemberUtils.isLoggedIn(context));

        ((EditText) login.findViewById(R.id.presenter)).setText("friend42");
        login.findViewById(R.id.login).performClick();
        // The presenter typed after the relay goes along with the code, and the main screen
        // follows.
        MainActivity main = next(login, MainActivity.class);
        assertEquals("friend42", server.state().memberByMobile("09120000003").presenter);
        // The drawer shows the member's name in upper case.
        String name = server.state().memberByMobile("09120000003").name().toUpperCase();
        waitFor("the member's name", () -> name.equals(((TextView) main.findViewById(R.id.name)).getText().toString()));
    }

    @Test
    public void refusedSessionSignsOutAndTheSecondSignInIsNotNew() {
        signIn("09120000004");
        // Kept to prove that the second sign-in returns the same member.
        long id = MemberUtils.getId(context);
        // With the server's sessions gone, the stored session is unknown to it, so the main
        // screen's session check is refused.
        server.state().sessions.clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = next(main, LoginActivity.class);
        // The main screen closes itself and the local sign-in state is cleared.
        assertTrue(main.isFinishing());
        assertFalse(MemberUtils.isLoggedIn(context));

        sendNumber(login, "09120000004");
        assertFalse(login.findViewById(R.id.presenter).isShown());

        // A known member is signed in by the relayed SMS alone.
        relaySms(CODE_PREFIX + server.state().lastCodes.get("09120000004") + "\nObroNix");
        next(login, MainActivity.class);
        assertTrue(MemberUtils.isLoggedIn(context));
        assertEquals(id, MemberUtils.getId(context));
        // The second sign-in added no member: the server still holds only the one from the first.
        assertEquals(1, server.state().members.size());
    }

    /** A sign-in answer without the member's email signs nobody in and says so. */
    @Test
    public void answerLackingAMemberFieldSignsNobodyInAndSaysSo() {
        // The member is put straight into the server state with no email, so its sign-in answer
        // lacks that field.
        State.Member member = new State.Member();
        member.id = 77;
        member.mobileNumber = "09120000005";
        member.email = null;
        server.state().members.put(member.id, member);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        sendNumber(login, "09120000005");
        ((EditText) login.findViewById(R.id.code)).setText(server.state().lastCodes.get("09120000005"));
        login.findViewById(R.id.login).performClick();
        // The screen shows its generic error text instead of signing in.
        waitForSnackbar(login, login.getString(R.string.unexpected_error));
        assertFalse(MemberUtils.isLoggedIn(context));
    }

    @Test
    public void afterTheScreenTurnsTheCodeCanBeSentAgainAndSignsIn() {
        // recreate() destroys and rebuilds the screen as a rotation does, so the whole flow runs
        // on the second instance.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        sendNumber(login, "09120000005");
        // With the issued codes cleared, the wait below can only pass on a fresh request from the
        // resend.
        server.state().lastCodes.clear();
        TextView resend = login.findViewById(R.id.resend);
        // The resend label carries a countdown in parentheses; waiting for it to appear and then
        // go makes the click land after the countdown ends.
        waitFor("the resend countdown", () -> resend.getText().toString().contains("("));
        waitFor("its end", () -> !resend.getText().toString().contains("("));
        resend.performClick();
        waitFor("the second code", () -> server.state().lastCodes.containsKey("09120000005"));
        ((EditText) login.findViewById(R.id.code)).setText(server.state().lastCodes.get("09120000005"));
        login.findViewById(R.id.login).performClick();
        next(login, MainActivity.class);
        assertTrue(MemberUtils.isLoggedIn(context));
    }

    /** Types the number and sends it, as a user would, and waits for the code page. */
    private static void sendNumber(LoginActivity login, String number) {
        ((EditText) login.findViewById(R.id.mobile_number)).setText(number);
        login.findViewById(R.id.send).performClick();
        // Page 1 of the pager is the code page, so sending has been accepted once the pager moves
        // there.
        waitFor("the code page", () -> login.mViewpager.getCurrentItem() == 1);
    }

    /** Delivers the SMS Retriever's broadcast as Play services would. */
    private void relaySms(String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A SUCCESS status is what makes a receiver read the message extra.
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        // Sent through the app context, so any receiver registered for the action gets it.
        context.sendBroadcast(intent);
    }
}

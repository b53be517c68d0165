/*
 * Signs a new number in through the shared signIn helper, checks that the locally stored member id
 * matches the one the fake server created, and waits for the drawer's name field to fill in.
 */
package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obronix.android.activities.MainActivity;
import com.obronix.android.utils.MemberUtils;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    @Test
    public void newNumberSignsInWithItsCode() {
        MainActivity main = signIn("09120000001");
        assertTrue(MemberUtils.isLoggedIn(context));
        assertEquals(server.state().memberByMobile("09120000001").id, MemberUtils.getId(context));
        // The name arrives after the main screen starts, so it is awaited rather than read at
        // once.
        waitFor("the drawer name", () -> !((TextView) main.findViewById(R.id.name)).getText().toString().isEmpty());
    }
}

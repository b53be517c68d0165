/*
 * Drives the examples screens against the test backend. Each test signs a member in, reaches an
 * example from the home grid, the drawer or a direct launch, and then checks what the example's
 * action button does. An example that has not been bought goes into the cart and on to checkout. A
 * subscribed one downloads its zip attachment and hands it to a viewer. A broken attachment link
 * leaves the button idle with nothing saved. Subscriptions and attachment links are set directly
 * in the backend state before the main screen is reopened.
 */
package com.obronix.android;

import static com.obronix.android.CoursesTest.drawer;
import static com.obronix.android.CoursesTest.fa;
import static com.obronix.android.CoursesTest.reopenMain;
import static com.obronix.android.CoursesTest.text;
import static com.obronix.android.CoursesTest.texts;
import static com.obronix.android.LectureMediaTest.backendFile;
import static com.obronix.android.LectureMediaTest.find;
import static com.obronix.android.LectureMediaTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;
import br.com.simplepass.loadingbutton.presentation.State;

import com.obronix.android.activities.CheckoutActivity;
import com.obronix.android.activities.ExampleActivity;
import com.obronix.android.activities.ExamplesActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.MyExamplesActivity;
import com.obronix.android.model.CartItem;
import com.obronix.android.utils.CartUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ExamplesTest extends AppTestCase {

    @Test
    public void theListShowsTheDiscountAndAnExampleNotBoughtGoesToTheCartAndCheckout() {
        // Each test uses a different mobile number, so each works with its own member in the
        // backend state.
        MainActivity main = signInAndSync("09120000711");
        RecyclerView menu = main.findViewById(R.id.menu);
        // The grid must have more than one child because the examples item is clicked at child
        // index 1.
        waitFor("the home grid", () -> menu.getChildCount() > 1);
        menu.getChildAt(1).performClick();
        ExamplesActivity examples = next(main, ExamplesActivity.class);
        RecyclerView list = examples.findViewById(R.id.examples);
        // Two rows are expected, one for each of the two examples the backend serves, and their
        // order is checked on the next line.
        waitFor("the examples", () -> list.getChildCount() == 2);
        assertEquals(List.of("Palette exercise", "Todo app project"), texts(list, R.id.name));
        // 40,000 instead of 50,000 is 20% off; the other has no featured price.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.badge).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.badge).getVisibility());
        assertEquals(fa("%20"), texts(list.getChildAt(1), R.id.badge).get(0));
        assertEquals(fa("40,000") + " Toman", texts(list.getChildAt(1), R.id.price).get(0));

        // Row 1 is the discounted example, so the cart must receive its featured price of 40000
        // rather than the undiscounted 50000.
        list.getChildAt(1).performClick();
        ExampleActivity example = next(examples, ExampleActivity.class);
        assertEquals("Add to cart", text(example, R.id.action));
        example.findViewById(R.id.action).performClick();
        // Tapping "Add to cart" on an unbought example is expected to start checkout directly.
        next(example, CheckoutActivity.class);
        boolean inCart = false;
        // The loop scans the whole cart instead of taking the first item, so other items in it do
        // not matter. It needs one item with type example, id 1 and the featured price 40000.
        for (CartItem item : CartUtils.cart) inCart |= item.type.equals("example") && item.id == 1 && item.price == 40000;
        assertTrue(inCart);
    }

    @Test
    public void aSubscribedExampleIsInMyExamplesAndDownloadsAndOpensItsAttachment() throws Exception {
        signInAndSync("09120000712");
        // The subscription is added on the server side, so the app can only learn about it from
        // the backend.
        server.state().memberByMobile("09120000712").subscribedExamples.add(1L); // set paid by test code
        MainActivity main = reopenMain(context);
        drawer(main, R.id.my_examples);
        MyExamplesActivity mine = next(main, MyExamplesActivity.class);
        RecyclerView list = mine.findViewById(R.id.examples);
        waitFor("my examples", () -> list.getChildCount() > 0);
        // Only example 1 is subscribed, so My examples lists just its name.
        assertEquals(List.of("Todo app project"), texts(list, R.id.name));

        list.getChildAt(0).performClick();
        ExampleActivity example = next(mine, ExampleActivity.class);
        assertEquals("Download", text(example, R.id.action));
        // The storage permission is granted first, so the tap starts the download instead of
        // asking for the permission.
        shadowOf(example.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // There are two rounds on the same button. Each must open the same bytes in a viewer and
        // leave the label at "Download".
        for (int open = 1; open <= 2; open++) {
            example.findViewById(R.id.action).performClick();
            // A one-element array lets the lambda store the intent it polls for, since a lambda
            // can capture only effectively final locals.
            Intent[] viewer = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so this poll both waits for
            // the viewer and clears it before the next round.
            waitFor("the viewer, open " + open, () -> (viewer[0] = shadowOf((Application) context).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
            assertEquals("application/zip", viewer[0].getType());
            // The saved file must sit in an Examples folder named after the example.
            assertTrue(viewer[0].getData().getPath().contains("/ObroNix/Examples/Todo app project/"));
            // read maps the content URI back to its file, and those bytes must equal the backend's
            // example1.zip.
            assertArrayEquals(backendFile("example1.zip"), read(context, viewer[0].getData()));
            assertEquals("Download", text(example, R.id.action));
        }
    }

    @Test
    public void aFailedAttachmentDownloadOpensNothing() {
        signInAndSync("09120000713");
        server.state().memberByMobile("09120000713").subscribedExamples.add(1L); // set paid by test code
        // Example 1's attachment is pointed at a file the backend does not serve.
        server.state().examples.get(1L).addProperty("attachment", server.baseUrl() + "/files/missing.zip");
        reopenMain(context);
        // The example screen is built directly with id 1, which skips the list navigation.
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class, new Intent(context, ExampleActivity.class).putExtra("id", 1L)).setup().get();
        shadowOf(example.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CircularProgressButton action = example.findViewById(R.id.action);
        action.performClick();
        // The button shows progress as soon as it is tapped, before the download has ended.
        assertEquals(State.PROGRESS, action.getState());
        waitFor("the download to end", () -> action.getState() == State.IDLE);
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        // An empty suffix matches every file, so the whole Downloads tree must be empty.
        assertEquals(List.of(), find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ""));
    }
}

package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obronix.android.activities.ActionActivity;
import com.obronix.android.activities.CheckoutActivity;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.MyOrdersActivity;
import com.obronix.android.activities.OrderActivity;
import com.obronix.android.activities.ProductActivity;
import com.obronix.android.utils.CartUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import backend.State;

/** Issue 8: cart and checkout, discount codes, payment by gateway and balance, the return link, orders, addresses. */
public class CheckoutTest extends AppTestCase {

    @Before
    public void emptyCart() {
        CartUtils.cart.clear();
    }

    private static String persian(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + c - '0') : c);
        return b.toString();
    }

    /** The amount as the screens write it: Persian digits grouped by commas, then "Toman". */
    private static String toman(long amount) {
        return persian(String.format("%,d", amount)) + " Toman";
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void collectSnackbars(View v, List<String> into) {
        if (v.getId() == R.id.snackbar_text) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectSnackbars(((ViewGroup) v).getChildAt(i), into);
    }

    private static List<String> snackbars(Activity a) {
        List<String> shown = new ArrayList<>();
        collectSnackbars(a.getWindow().getDecorView(), shown);
        return shown;
    }

    /** Waits for the server's shipping and tax, then returns the screen. */
    private static CheckoutActivity calculated(CheckoutActivity checkout, long cartPrice, long shipping, long tax) {
        waitFor("shipping and tax", () -> text(checkout, R.id.tax).equals(toman(tax))
                && checkout.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(toman(cartPrice), text(checkout, R.id.order_price));
        assertEquals(toman(shipping), text(checkout, R.id.shipping));
        assertEquals(toman(cartPrice + shipping + tax), text(checkout, R.id.total));
        return checkout;
    }

    /** Opens a course page and taps its "add to cart" button. */
    private CheckoutActivity addCourse(long id) {
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, new Intent(context, CourseActivity.class).putExtra("id", id)).setup().get();
        assertEquals(context.getString(R.string.add_to_cart), text(course, R.id.watch));
        course.findViewById(R.id.watch).performClick();
        return next(course, CheckoutActivity.class);
    }

    private CheckoutActivity addProduct(long id) {
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent(context, ProductActivity.class).putExtra("id", id)).setup().get();
        product.findViewById(R.id.purchase).performClick();
        return next(product, CheckoutActivity.class);
    }

    private static View row(CheckoutActivity checkout, int index) {
        return ((ViewGroup) checkout.findViewById(R.id.cart)).getChildAt(index);
    }

    private void applyCode(CheckoutActivity checkout, String code) {
        ((EditText) checkout.findViewById(R.id.discount_code)).setText(code);
        checkout.findViewById(R.id.apply).performClick();
    }

    private State.Order onlyOrder() {
        assertEquals(1, server.state().orders.size());
        return server.state().orders.values().iterator().next();
    }

    @Test
    public void checkoutTotalsFollowTheCart() {
        signInAndSync("09120000811");
        // Kotlin Pocket Guide: featured price 70,000; shipping 20,000 for a cart with a product; tax 9%.
        CheckoutActivity checkout = calculated(addProduct(2), 70000, 20000, 6300);
        assertEquals("Shipping: Post", text(checkout, R.id.shipping_method));
        row(checkout, 0).findViewById(R.id.increase).performClick();
        assertEquals("۲", ((TextView) row(checkout, 0).findViewById(R.id.count)).getText().toString());
        calculated(checkout, 140000, 20000, 12600);
        row(checkout, 0).findViewById(R.id.decrease).performClick();
        calculated(checkout, 70000, 20000, 6300);

        // A course counts once, however often it is added.
        addCourse(2);
        checkout = calculated(addCourse(2), 170000, 20000, 15300);
        assertEquals(2, ((ViewGroup) checkout.findViewById(R.id.cart)).getChildCount());
        // Without a product there is nothing to ship.
        row(checkout, 0).findViewById(R.id.remove).performClick();
        assertEquals("Kotlin in Practice", ((TextView) row(checkout, 0).findViewById(R.id.name)).getText().toString());
        calculated(checkout, 100000, 0, 9000);
        // Taking away a product's last unit drops its shipping and tax as well.
        checkout = calculated(addProduct(2), 170000, 20000, 15300);
        row(checkout, 1).findViewById(R.id.decrease).performClick();
        assertEquals(1, ((ViewGroup) checkout.findViewById(R.id.cart)).getChildCount());
        calculated(checkout, 100000, 0, 9000);

        row(checkout, 0).findViewById(R.id.remove).performClick();
        assertEquals(0, ((ViewGroup) checkout.findViewById(R.id.cart)).getChildCount());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.empty_cart).getVisibility());
        assertEquals(context.getString(R.string.your_cart_is_empty), text(checkout, R.id.empty_cart));
        assertEquals(View.GONE, checkout.findViewById(R.id.summary).getVisibility());
        assertTrue(server.state().orders.isEmpty());
    }

    @Test
    public void discountCodeIsCheckedAndLowersWhatIsCharged() {
        signInAndSync("09120000812");
        // Android Handbook: 120,000 + shipping 20,000 + tax 10,800.
        CheckoutActivity checkout = calculated(addProduct(1), 120000, 20000, 10800);

        checkout.findViewById(R.id.apply).performClick();
        waitForSnackbar(checkout, context.getString(R.string.enter_requested_fields));
        applyCode(checkout, "NOPE");
        waitForSnackbar(checkout, "This discount code is not valid");
        applyCode(checkout, "SPENT");
        waitForSnackbar(checkout, "This discount code has already been used");
        assertEquals(toman(150800), text(checkout, R.id.total));

        applyCode(checkout, "welcome");
        waitForSnackbar(checkout, "The discount code was applied");
        assertEquals(toman(20000), text(checkout, R.id.discount));
        assertEquals(toman(130800), text(checkout, R.id.total));

        // The balance covers the discounted total exactly.
        State.Member member = server.state().memberByMobile("09120000812");
        member.balance = 130800;
        checkout.findViewById(R.id.pay_balance).performClick();
        waitForSnackbar(checkout, "The order was paid from your balance");
        State.Order order = onlyOrder();
        assertEquals(130800, order.price);
        assertEquals(20000, order.discount);
        assertEquals("payed", order.status);
        assertEquals(0, member.balance);
        assertEquals(99, server.state().discounts.get("WELCOME").remaining);
    }

    @Test
    public void balancePaymentIsRefusedWithoutFundsAndUnlocksTheCourseWithThem() {
        signInAndSync("09120000813");
        State.Member member = server.state().memberByMobile("09120000813");
        // Design Principles: 80,000 + tax 7,200, no shipping.
        CheckoutActivity checkout = calculated(addCourse(3), 80000, 0, 7200);
        checkout.findViewById(R.id.pay_balance).performClick();
        waitForSnackbar(checkout, "Insufficient balance");
        member.balance = 87199;
        waitFor("the snackbar to go", () -> snackbars(checkout).isEmpty());
        checkout.findViewById(R.id.pay_balance).performClick();
        waitForSnackbar(checkout, "Insufficient balance");
        assertTrue(server.state().orders.isEmpty());
        assertFalse(member.subscribedCourses.contains(3L));
        assertFalse(checkout.isFinishing());

        member.balance = 87200;
        checkout.findViewById(R.id.pay_balance).performClick();
        waitForSnackbar(checkout, "The order was paid from your balance");
        waitFor("the checkout to close", checkout::isFinishing);
        assertEquals("payed", onlyOrder().status);
        assertEquals(0, member.balance);
        assertTrue(member.subscribedCourses.contains(3L));
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, new Intent(context, CourseActivity.class).putExtra("id", 3L)).setup().get();
        assertEquals(context.getString(R.string.watch_course), text(course, R.id.watch));
    }

    @Test
    public void gatewayOpensTheRedirectAndTheReturnLinkSyncsTheWaitingOrder() throws Exception {
        signInAndSync("09120000814");
        // Android Basics: featured price 150,000 + tax 13,500.
        CheckoutActivity checkout = calculated(addCourse(1), 150000, 0, 13500);
        checkout.findViewById(R.id.pay).performClick();
        Intent[] browser = new Intent[1];
        waitFor("the browser", () -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        State.Order order = onlyOrder();
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals(server.baseUrl() + "/payment/" + order.id, browser[0].getDataString());
        assertTrue(checkout.isFinishing());
        try (InputStream page = new URL(browser[0].getDataString()).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("is not paid"));
        }
        assertEquals("waiting", order.status);
        assertFalse(server.state().memberByMobile("09120000814").subscribedCourses.contains(1L));

        // The gateway sends the user back by the link the manifest declares.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("obronix://payment/return?order=" + order.id));
        ResolveInfo handler = context.getPackageManager().resolveActivity(back, 0);
        assertNotNull(handler);
        assertEquals(ActionActivity.class.getName(), handler.activityInfo.name);
        order.cart.get(0).getAsJsonObject().addProperty("id", 900); // a line id of the order's own
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("data_timestamp", 0).commit();
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class, back.setClassName(context, handler.activityInfo.name)).setup().get();
        MainActivity main = next(action, MainActivity.class);
        assertTrue(action.isFinishing());
        waitFor("the sync", () -> PreferenceManager.getDefaultSharedPreferences(context).getLong("data_timestamp", 0) > 0);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.my_orders, 0);
        MyOrdersActivity orders = next(main, MyOrdersActivity.class);
        RecyclerView list = orders.findViewById(R.id.orders);
        waitFor("the order row", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        View orderRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Order " + persian("" + order.id), ((TextView) orderRow.findViewById(R.id.name)).getText().toString());
        assertEquals(toman(163500), ((TextView) orderRow.findViewById(R.id.price)).getText().toString());
        orderRow.performClick();
        OrderActivity details = next(orders, OrderActivity.class);
        assertEquals("Android Basics", ((TextView) ((ViewGroup) details.findViewById(R.id.cart)).getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(context.getString(R.string.waiting_for_payment), text(details, R.id.status));
        assertEquals(toman(150000), text(details, R.id.order_price));
        assertEquals(toman(13500), text(details, R.id.tax));
        assertEquals(toman(163500), text(details, R.id.total));
        ((ViewGroup) details.findViewById(R.id.cart)).getChildAt(0).performClick();
        assertEquals("Android Basics", text(next(details, CourseActivity.class), R.id.name));
    }

    /** Taps "add new address" in the saved-address list and fills the form. */
    private static void addAddress(CheckoutActivity checkout, String name, String address) {
        checkout.findViewById(R.id.select_address).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fillAddress(name, address);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillAddress(String name, String address) {
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.address)).setText(address);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses a saved address in the open list and picks Edit (0) or Delete (1). */
    private static void longPress(int position, int choice) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(choice), choice, choice);
        idle();
    }

    @Test
    public void savedAddressesAreAddedEditedAndDeletedOnTheServer() {
        signInAndSync("09120000815");
        State.Member member = server.state().memberByMobile("09120000815");
        CheckoutActivity checkout = calculated(addProduct(3), 50000, 20000, 4500);

        addAddress(checkout, "Home", " ");
        assertEquals(context.getString(R.string.enter_requested_fields), ShadowToast.getTextOfLatestToast());
        addAddress(checkout, "Home", "1 Main Street");
        waitFor("the stored address", () -> member.addresses.contains("1 Main Street"));
        assertEquals("[{\"name\":\"Home\",\"address\":\"1 Main Street\"}]", member.addresses);

        longPress(0, 0);
        fillAddress("Home", "3 New Street");
        waitFor("the edited address", () -> member.addresses.contains("3 New Street"));
        assertFalse(member.addresses.contains("Main Street"));
        addAddress(checkout, "Work", "2 Side Road");
        waitFor("the second address", () -> member.addresses.contains("2 Side Road"));
        longPress(0, 1);
        waitFor("the deleted address", () -> !member.addresses.contains("Home"));
        assertEquals("[{\"name\":\"Work\",\"address\":\"2 Side Road\"}]", member.addresses);

        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Work", text(checkout, R.id.select_address));
        checkout.findViewById(R.id.pay).performClick();
        waitFor("the order", () -> !server.state().orders.isEmpty());
        assertEquals("2 Side Road", onlyOrder().address);
    }
}

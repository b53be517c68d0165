/*
 * Robolectric tests for the shop: the product list, with its search, sort choices and discount and
 * category filters, a product page with buying and its checkout totals, and liking a product so it
 * shows in Favorites. The tests read the list through names(), which lays the RecyclerView out
 * tall enough that every card exists as a child. Products and members live in the in-process
 * server's state, which the tests change or read directly. The cart is static, so it is cleared
 * before each test.
 */
package com.obronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.obronix.android.activities.CheckoutActivity;
import com.obronix.android.activities.FavoritesActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.ProductActivity;
import com.obronix.android.activities.ShopActivity;
import com.obronix.android.utils.CartUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: the shop's list, search, filters and sorts; a product page; Favorites. */
public class ShopTest extends AppTestCase {

    @Before
    public void emptyCart() {
        // The cart lives in a static field, so without this, items bought in one test would show
        // in the next.
        CartUtils.cart.clear();
    }

    /** Taps the home grid's Shop entry. */
    private ShopActivity openShop(MainActivity main) {
        RecyclerView menu = main.findViewById(R.id.menu);
        // Position 2 of the home grid is the Shop entry, and the test waits until that card has
        // been laid out.
        waitFor("the home menu", () -> menu.findViewHolderForAdapterPosition(2) != null);
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        return next(main, ShopActivity.class);
    }

    /** The product names the list shows, in list order. */
    private static List<String> names(ShopActivity shop) {
        RecyclerView list = shop.findViewById(R.id.list);
        // Runs pending main-thread work first, so the adapter holds the latest filter or sort.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A 1000 by 5000 layout is tall enough for every card to be a child, which lets the loop
        // see the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        // Children need not come in adapter order, so the TreeMap orders the names by adapter
        // position.
        TreeMap<Integer, String> byPosition = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            byPosition.put(list.getChildAdapterPosition(card), ((TextView) card.findViewById(R.id.name)).getText().toString());
        }
        // Fails if any item was not laid out, so a short list is never taken for a filtered one.
        assertEquals(list.getAdapter().getItemCount(), byPosition.size());
        return new ArrayList<>(byPosition.values());
    }

    private static void search(ShopActivity shop, String text) {
        Toolbar toolbar = shop.findViewById(R.id.toolbar);
        waitFor("the search item", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        // Submitting applies the query at once.
        searchView.setQuery(text, true);
    }

    private static void closeSearch(ShopActivity shop) {
        SearchView searchView = (SearchView) ((Toolbar) shop.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Clearing the text before the close button leaves the full list shown again.
        searchView.setQuery("", false);
        searchView.findViewById(R.id.search_close_btn).performClick();
    }

    private static void pickSort(ShopActivity shop, int which) {
        shop.findViewById(R.id.sort).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt(which) needs the dialog's list to have laid out that row.
        choices.performItemClick(choices.getChildAt(which), which, which);
    }

    @Test
    public void shopListsSearchesFiltersAndSorts() {
        // 72,000 instead of 90,000 is 20% off.
        server.state().products.get(2L).addProperty("featured_price", 72000);
        ShopActivity shop = openShop(signInAndSync("09120000801"));
        // Default order: rating, highest first.
        assertEquals(List.of("Phone Stand", "Android Handbook", "Kotlin Pocket Guide", "USB Cable"), names(shop));

        search(shop, "kotlin");
        assertEquals(List.of("Kotlin Pocket Guide"), names(shop));
        search(shop, "cable");
        assertEquals(List.of("USB Cable"), names(shop));
        search(shop, "nothing-like-this");
        assertEquals(List.of(), names(shop));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.no_item).getVisibility());
        closeSearch(shop);
        assertEquals(View.GONE, shop.findViewById(R.id.no_item).getVisibility());

        pickSort(shop, 4);
        // Sort 4 is labelled Cheapest and orders by price, lowest first.
        assertEquals(List.of("USB Cable", "Kotlin Pocket Guide", "Android Handbook", "Phone Stand"), names(shop));
        assertEquals("Cheapest", ((TextView) shop.findViewById(R.id.sort)).getText().toString());
        pickSort(shop, 5);
        // Sort 5 gives the same order as the default.
        assertEquals(List.of("Phone Stand", "Android Handbook", "Kotlin Pocket Guide", "USB Cable"), names(shop));
        pickSort(shop, 1);
        assertEquals(List.of("USB Cable", "Android Handbook", "Kotlin Pocket Guide", "Phone Stand"), names(shop));
        // Only Kotlin Pocket Guide has a featured price (70,000 of 90,000, 22% off).
        pickSort(shop, 3);
        assertEquals("Kotlin Pocket Guide", names(shop).get(0));
        pickSort(shop, 2);
        assertEquals(List.of("USB Cable", "Kotlin Pocket Guide", "Android Handbook", "Phone Stand"), names(shop));

        // A first tap filters to discounted products and a second tap removes the filter.
        shop.findViewById(R.id.has_discount).performClick();
        assertEquals(List.of("Kotlin Pocket Guide"), names(shop));
        // The badge's percent is the one the featured price set at the top gives.
        assertEquals(CoursesTest.fa("%20"), CoursesTest.texts(shop.findViewById(R.id.list), R.id.badge).get(0));
        shop.findViewById(R.id.has_discount).performClick();

        shop.findViewById(R.id.categories).performClick();
        Dialog categories = ShadowDialog.getLatestDialog();
        GridView grid = categories.findViewById(R.id.gridView);
        assertEquals("Gadgets", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.name)).getText().toString());
        // Picks the category at grid position 1, the one checked to be Gadgets.
        grid.performItemClick(null, 1, 1);
        assertEquals("Gadgets", ((TextView) shop.findViewById(R.id.categories)).getText().toString());
        assertEquals(List.of("USB Cable", "Phone Stand"), names(shop));
        shop.findViewById(R.id.has_discount).performClick();
        // Filters stack: neither gadget has a discount, so with both filters on the list is empty.
        assertEquals(List.of(), names(shop));
    }

    /** Taps the card of the named product. */
    private static ProductActivity openProduct(ShopActivity shop, String name) {
        // names() lays out all cards first, so the loop below can find the card even far down the
        // list.
        assertTrue(names(shop).contains(name));
        RecyclerView list = shop.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.name)).getText().toString().equals(name))
                card.findViewById(R.id.card).performClick();
        }
        return next(shop, ProductActivity.class);
    }

    private static String count(CheckoutActivity checkout) {
        // Reads the count of the first row in the cart.
        return ((TextView) ((ViewGroup) checkout.findViewById(R.id.cart)).getChildAt(0).findViewById(R.id.count)).getText().toString();
    }

    @Test
    public void productAddedTwiceShowsTwoInTheCart() {
        ShopActivity shop = openShop(signInAndSync("09120000802"));
        ProductActivity product = openProduct(shop, "Android Handbook");
        assertEquals("Android Handbook", ((TextView) product.findViewById(R.id.name)).getText().toString());
        assertEquals("۱۲۰,۰۰۰ Toman", ((TextView) product.findViewById(R.id.price)).getText().toString());
        // Opening the product page makes the server count a view.
        waitFor("the view count", () -> server.state().products.get(1L).get("views").getAsInt() == 41);

        product.findViewById(R.id.purchase).performClick();
        // Each purchase tap opens checkout, and buying the same product again raises its count
        // rather than adding a row.
        assertEquals("۱", count(next(product, CheckoutActivity.class)));
        product.findViewById(R.id.purchase).performClick();
        CheckoutActivity checkout = next(product, CheckoutActivity.class);
        assertEquals(1, ((ViewGroup) checkout.findViewById(R.id.cart)).getChildCount());
        assertEquals("۲", count(checkout));
        // Two at 120,000 each: 240,000.
        assertEquals("۲۴۰,۰۰۰ Toman", ((TextView) checkout.findViewById(R.id.order_price)).getText().toString());
        // Shipping and tax (9%) come from the server.
        waitFor("the tax", () -> ((TextView) checkout.findViewById(R.id.tax)).getText().toString().equals("۲۱,۶۰۰ Toman"));
        assertEquals("۲۰,۰۰۰ Toman", ((TextView) checkout.findViewById(R.id.shipping)).getText().toString());
        assertEquals("۲۸۱,۶۰۰ Toman", ((TextView) checkout.findViewById(R.id.total)).getText().toString());
    }

    private FavoritesActivity openFavorites(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.favorites, 0);
        return next(main, FavoritesActivity.class);
    }

    @Test
    public void likedProductShowsInFavorites() {
        MainActivity main = signInAndSync("09120000803");
        // With no liked products the pager's parent is hidden.
        assertEquals(View.GONE, ((View) openFavorites(main).findViewById(R.id.products).getParent()).getVisibility());
        ProductActivity product = openProduct(openShop(main), "USB Cable");
        product.findViewById(R.id.like).performClick();
        waitForSnackbar(product, "Added to your favorites");
        // Product 3 is the USB Cable opened above.
        assertTrue(server.state().memberByMobile("09120000803").likedProducts.contains(3L));

        FavoritesActivity favorites = openFavorites(main);
        ViewPager pager = favorites.findViewById(R.id.products);
        assertEquals(View.VISIBLE, ((View) pager.getParent()).getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        // The ViewPager adds its page views only after layout, so the test waits for the first
        // one.
        waitFor("the product card", () -> pager.getChildCount() > 0);
        assertEquals("USB Cable", ((TextView) pager.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // A second tap takes the like back (the server answers another 2xx than 200).
        product.findViewById(R.id.like).performClick();
        waitForSnackbar(product, "Removed from your favorites");
        assertFalse(server.state().memberByMobile("09120000803").likedProducts.contains(3L));
        // A newly opened Favorites screen hides the pager again once nothing is liked.
        assertEquals(View.GONE, ((View) openFavorites(main).findViewById(R.id.products).getParent()).getVisibility());
    }
}

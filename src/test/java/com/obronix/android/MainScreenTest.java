/*
 * Exercises the main screen after sign-in against the fake server: syncing into the local
 * database, the home slider, the menu grid, the contact screen, balance top-up, version and
 * maintenance dialogs, and downloading an update. Tests change server.state() and then reopen the
 * app with launch, which starts from the splash as the launcher would and first tears down the
 * screens left by the previous launch, so each reopening fetches options and slides afresh.
 * dialogOnStart builds on launch to report the dialog the main screen shows on start. Results are
 * read through Robolectric shadows: started intents, dialogs and toasts.
 */
package com.obronix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.obronix.android.activities.AboutActivity;
import com.obronix.android.activities.ContactActivity;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.CoursesActivity;
import com.obronix.android.activities.CoursesCategoryActivity;
import com.obronix.android.activities.ExamplesActivity;
import com.obronix.android.activities.ForumsActivity;
import com.obronix.android.activities.InstructorActivity;
import com.obronix.android.activities.LoginActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.ShopActivity;
import com.obronix.android.activities.SplashActivity;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import backend.State;

public class MainScreenTest extends AppTestCase {

    @Test
    public void syncFillsEveryTableAndTheDrawer() {
        MainActivity main = signInAndSync("09120000101");
        State state = server.state();
        State.Member member = state.memberByMobile("09120000101");
        DatabaseOpenHelper db = new DatabaseOpenHelper(context);
        // Each local table must hold exactly as many rows as the server list it was filled from.
        assertEquals(state.instructors.size(), db.getAllInstructors().size());
        assertEquals(state.courses.size(), db.getAllCourses().size());
        assertEquals(state.coursesCategories.size(), db.getAllCoursesCategories().size());
        assertEquals(state.stories.size(), db.getAllStories().size());
        assertEquals(state.examples.size(), db.getAllExamples().size());
        assertEquals(state.forums.size(), db.getAllForums().size());
        assertEquals(state.products.size(), db.getAllProducts().size());
        assertEquals(state.productsCategories.size(), db.getAllProductsCategories().size());
        assertEquals("Android Basics", db.getCourse(1, false).name);
        db.closeDB();

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        waitFor("the drawer", () -> text(header, R.id.name).equals(member.username.toUpperCase()));
        // A new member starts with a zero balance, and the header shows it in exactly this form.
        assertEquals("Balance: \u06F0 Toman", text(header, R.id.balance));
    }

    /** The next sync drops local rows whose id the server's comma-wrapped *_ids lists no longer hold. */
    @Test
    public void nextSyncDeletesWhatTheServerNoLongerLists() {
        signInAndSync("09120000102");
        State state = server.state();
        // deepCopy keeps course 1's object separate, so setting the id and name touches only the
        // copy.
        JsonObject course12 = state.courses.get(1L).deepCopy();
        course12.addProperty("id", 12);
        course12.addProperty("name", "Android Basics 2");
        state.courses.put(12L, course12);
        // Removing 1 and adding 12 makes the courses assertion below expect 2, 3 and 12.
        state.courses.remove(1L);
        state.stories.remove(3L);
        state.instructors.remove(2L);
        state.coursesCategories.remove(2L);
        state.examples.remove(2L);
        state.forums.remove(3L);
        state.products.remove(4L);
        state.productsCategories.remove(2L);
        State.Order order = new State.Order();
        // incrementAndGet hands out an id that no other entry uses.
        order.id = state.ids.incrementAndGet();
        order.member = state.memberByMobile("09120000102").id;
        state.orders.put(order.id, order);

        // the user opens the app again: the main screen syncs
        long before = PreferencesManager.getLong(context, "data_timestamp", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the second sync", () -> PreferencesManager.getLong(context, "data_timestamp", 0) > before);

        DatabaseOpenHelper db = new DatabaseOpenHelper(context);
        // ids sorts each list, so the comparison does not depend on the order in which the
        // database returns rows.
        assertEquals(List.of(2L, 3L, 12L), ids(db.getAllCourses(), c -> c.id));
        assertEquals(List.of(1L, 2L), ids(db.getAllStories(), s -> s.id));
        assertEquals(List.of(1L), ids(db.getAllInstructors(), i -> i.id));
        assertEquals(List.of(1L, 3L), ids(db.getAllCoursesCategories(), c -> c.id));
        assertEquals(List.of(1L), ids(db.getAllExamples(), e -> e.id));
        assertEquals(List.of(1L, 2L), ids(db.getAllForums(), f -> f.id));
        assertEquals(List.of(1L, 2L, 3L), ids(db.getAllProducts(), p -> p.id));
        assertEquals(List.of(1L), ids(db.getAllProductsCategories(), p -> p.id));
        // The order added on the server for this member shows up locally.
        assertEquals(List.of(order.id), ids(db.getAllOrders(), o -> o.id));

        // Removing the order and syncing once more shows that deletion covers orders too: the
        // local order table has to end up empty.
        state.orders.remove(order.id);
        long second = PreferencesManager.getLong(context, "data_timestamp", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the third sync", () -> PreferencesManager.getLong(context, "data_timestamp", 0) > second);
        assertTrue(db.getAllOrders().isEmpty());
        db.closeDB();
    }

    /** Slides whose place holds ",all," or ",package_android," show; each type opens its screen. */
    @Test
    public void homeShowsMatchingSlidesAndOpensTheirScreens() {
        State state = server.state();
        // Holds ",package_android," between commas, so it shows; the next two hold the words only
        // inside longer entries and must be left out. With the fixture's slides this makes the
        // count of 5 below, and this slide lands at position 4 (course 2).
        state.slides.add(slide(",package_ios,package_android,", "course", "2"));
        state.slides.add(slide(",all_users,", "course", "3"));
        state.slides.add(slide(",package_android_tv,", "course", "3"));
        // The splash fetches the slides, so they are added before this launch; signed out, the
        // splash leads to sign-in.
        launch(LoginActivity.class);
        MainActivity main = signInAndSync("09120000103");

        ViewPager slider = main.findViewById(R.id.slider);
        waitFor("the slides", () -> slider.getAdapter() != null && slider.getAdapter().getCount() == 5);
        // The slider's container is made visible once there are slides.
        assertEquals(View.VISIBLE, ((View) slider.getParent()).getVisibility());

        // Positions 0 to 2 come from the fixture: a course, course category 3 and instructor 1.
        assertEquals("Android Basics", title(tapSlide(main, slider, 0, CourseActivity.class)));
        assertEquals(3L, tapSlide(main, slider, 1, CoursesCategoryActivity.class).getIntent().getLongExtra("id", 0));
        assertEquals(1L, tapSlide(main, slider, 2, InstructorActivity.class).getIntent().getLongExtra("id", 0));
        assertEquals(2L, tapSlide(main, slider, 4, CourseActivity.class).getIntent().getLongExtra("id", 0));

        // Slide 3 is a link, so it opens the browser rather than a screen of the app.
        slideView(slider, 3).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/"), web.getData());
    }

    @Test
    public void menuGridOpensEachScreen() {
        MainActivity main = signInAndSync("09120000104");
        RecyclerView grid = main.findViewById(R.id.menu);
        // The grid has six entries: the five below, and contact, which is tested on its own.
        waitFor("the menu grid", () -> grid.getChildCount() == 6);
        Class<?>[] screens = {CoursesActivity.class, ExamplesActivity.class, ShopActivity.class,
                ForumsActivity.class, AboutActivity.class};
        String[] titles = {"Courses", "Examples", "Shop", "Forum", "About us"};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], text(grid.getChildAt(i), R.id.text));
            grid.getChildAt(i).performClick();
            // The array holds Class<?>, so the cast to an activity class is unchecked.
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = next(main, (Class<AppCompatActivity>) screens[i]);
            // Each screen stays open after it is created and shows its own title.
            assertFalse(screen.isFinishing());
            assertEquals(titles[i], title(screen));
        }
    }

    @Test
    public void contactLoadsTheMapAndEachButtonStartsItsIntent() {
        MainActivity main = signInAndSync("09120000105");
        RecyclerView grid = main.findViewById(R.id.menu);
        waitFor("the menu grid", () -> grid.getChildCount() == 6);
        grid.getChildAt(5).performClick();
        ContactActivity contact = next(main, ContactActivity.class);
        assertEquals("Contact us", title(contact));
        View map = contact.findViewById(R.id.map);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The map is a WebView, and the HTML loaded into it has to point at the Google Maps host.
        assertTrue(shadowOf((android.webkit.WebView) map).getLastLoadData().data.contains("maps.google.com"));

        // Each button is clicked and the intent it starts is checked.
        Intent email = click(contact, R.id.email);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("info@app-vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent call = click(contact, R.id.phone1);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+15550100001"), call.getData());
        assertEquals(Uri.parse("tel:+15550100002"), click(contact, R.id.phone2).getData());
        // Ids are kept as strings so that each pair fits a String array; they are parsed back
        // below.
        String[][] links = {{"" + R.id.website, "https://app-vendor.example"}, {"" + R.id.whatsapp, "https://wa.me/+15550100001"},
                {"" + R.id.instagram, "https://instagram.com/appvendor"}, {"" + R.id.telegram, "https://t.me/appvendor"}};
        for (String[] link : links) {
            Intent intent = click(contact, Integer.parseInt(link[0]));
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link[1]), intent.getData());
        }
    }

    /** Top-up: below 100 only the minimum message shows; 5000 opens the charge page in the browser. */
    @Test
    public void balanceTopUpChecksTheMinimumAndOpensTheChargePage() {
        MainActivity main = signInAndSync("09120000106");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.RIGHT);
        View charge = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.charge);

        charge.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Top up balance", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.amount)).setText("50");
        // 50 is below the minimum of 100, so only the toast appears.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The minimum amount is 100", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        charge.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.amount)).setText("5000");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The charge page is started from the application context, so it is read from the
        // application's shadow and not from the main screen's.
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browse);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        Uri url = browse.getData();
        assertEquals("/checkout", url.getPath());
        assertEquals("charge_balance", url.getQueryParameter("action"));
        assertEquals("5000", url.getQueryParameter("amount"));
        assertEquals("" + MemberUtils.getId(context), url.getQueryParameter("member"));
        assertEquals(MemberUtils.getSessionId(context), url.getQueryParameter("session_id"));
        // Opening the page leaves the balance on the server unchanged at zero.
        assertEquals(0, server.state().memberByMobile("09120000106").balance);
    }

    /**
     * The options' last and minimum versions are compared with the app's versionCode (1): equal
     * asks nothing, a newer last version asks (skipping it is kept), a newer minimum forces the
     * update (a link that is no .apk opens in the browser); maintenance shows its notice with the
     * time left, and none once its end time has passed.
     */
    @Test
    public void newerVersionAndMaintenanceShowTheirDialogs() {
        signInAndSync("09120000107");
        State.Settings settings = server.state().settings;
        settings.downloadLink = "https://example.com/app";

        // Both equal the app's versionCode of 1, so nothing is asked.
        settings.lastVersion = 1;
        settings.minimumVersion = 1;
        assertNull(dialogOnStart());

        settings.lastVersion = 2;
        Dialog optional = dialogOnStart();
        assertEquals("A new version is available. Update now?", message(optional));
        // The neutral button skips version 2, and the next start remembers it and asks nothing.
        press(optional, AlertDialog.BUTTON_NEUTRAL);
        assertNull(dialogOnStart());

        settings.minimumVersion = 2;
        // A newer minimum asks again even though version 2 was skipped.
        Dialog forced = dialogOnStart();
        assertEquals("This version is no longer supported. Update now?", message(forced));
        // The link does not end in .apk, so a chooser wrapping a browser intent is started.
        press(forced, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("https://example.com/app"), browse.getData());

        settings.maintenanceMode = true;
        // 5400 seconds ahead is 1 hour 30 minutes; the pattern also allows 29, since time passes
        // before the screen works out the minutes left.
        settings.maintenanceTime = System.currentTimeMillis() / 1000 + 5400;
        Dialog maintenance = dialogOnStart();
        assertTrue(message(maintenance).matches("The app is under maintenance\\. Please try again in 1 hours and (29|30) minutes\\."));
        assertEquals("Error", ((TextView) maintenance.findViewById(R.id.alertTitle)).getText().toString());
        // The maintenance notice cannot be dismissed by cancelling it.
        assertFalse(shadowOf(maintenance).isCancelable());

        // An end time already past: no notice, the forced update asks again.
        settings.maintenanceTime = System.currentTimeMillis() / 1000 - 60;
        // minimumVersion is still 2, so once maintenance has ended the forced update dialog
        // returns.
        assertEquals("This version is no longer supported. Update now?", message(dialogOnStart()));
    }

    /**
     * Accepting the update of an .apk link downloads it with its progress dialog into the app's
     * files directory, then asks to install it through the FileProvider.
     */
    @Test
    public void apkUpdateDownloadsWithProgressAndAsksToInstall() throws Exception {
        signInAndSync("09120000108");
        State.Settings settings = server.state().settings;
        // A link to the fake server's own port ending in .apk takes the download path instead of
        // the browser.
        settings.downloadLink = "http://127.0.0.1:" + server.port() + "/files/app.apk";
        settings.lastVersion = 2;
        settings.minimumVersion = 1;

        // Positive on the optional update dialog starts the download.
        press(dialogOnStart(), AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("New version", shadowOf(progress).getTitle().toString());
        Intent[] install = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        waitFor("the install request", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertFalse(progress.isShowing());
        // The dialog closes with progress at 100 once the file is written.
        assertEquals(100, progress.getProgress());

        // The served file is read from the backend directory (stubs/server unless backend.dir is
        // set) and compared byte for byte with the downloaded copy.
        byte[] served = Files.readAllBytes(Paths.get(System.getProperty("backend.dir", "stubs/server"), "files", "app.apk"));
        File apk = new File(context.getExternalFilesDir(null), "app.apk");
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install[0].getData();
        assertEquals("content", uri.getScheme());
        // Querying the URI through the ContentResolver shows the provider serves the file under
        // its name and full size.
        try (Cursor file = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("app.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    // ---- helpers ----

    /** Screens opened by launch, closed again at the next launch as the user left them. */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    /**
     * Opens the app at its launcher, as a user does: the splash fetches the options and slides,
     * then a tap on it goes on once its spinner is gone.
     */
    private <T extends Activity> T launch(Class<T> expected) {
        // Screens from the previous launch are destroyed first, so only the newest launch's
        // screens stay alive.
        for (ActivityController<?> screen : launched) screen.pause().stop().destroy();
        launched.clear();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the options", () -> splash.get().findViewById(R.id.spinner).getVisibility() == View.GONE);
        splash.get().findViewById(R.id.splash).performClick();
        Intent[] intent = new Intent[1];
        // The started intent is caught inside the lambda through the one-element array.
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        // The splash has to pick the expected screen, for example sign-in when signed out.
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        splash.pause().stop().destroy();
        // Built with the splash's intent, so any extras it set reach the screen.
        ActivityController<T> screen = Robolectric.buildActivity(expected, intent[0]).setup();
        launched.add(screen);
        return screen.get();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper runs work posted by the click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app again and returns the dialog its main screen shows, or null. */
    private Dialog dialogOnStart() {
        // Clearing earlier dialogs makes the latest one come from this start only.
        ShadowDialog.reset();
        launch(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static JsonObject slide(String place, String type, String content) {
        JsonObject o = new JsonObject();
        // Display keys are set to empty strings because only place, type and content matter to
        // these tests.
        for (String key : new String[]{"image", "title", "subtitle", "btn_text"}) o.addProperty(key, "");
        o.addProperty("place", place);
        o.addProperty("type", type);
        o.addProperty("content", content);
        return o;
    }

    /** The view of a slide as the pager builds it. */
    private static View slideView(ViewPager slider, int position) {
        PagerAdapter adapter = slider.getAdapter();
        // instantiateItem builds the view as the pager would, including positions not on screen.
        return (View) adapter.instantiateItem(slider, position);
    }

    private static <T extends Activity> T tapSlide(Activity main, ViewPager slider, int position, Class<T> type) {
        slideView(slider, position).performClick();
        return next(main, type);
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each button is expected to start something; a click that starts nothing fails here.
        assertNotNull(intent);
        return intent;
    }

    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static <T> List<Long> ids(List<T> rows, Function<T, Long> id) {
        List<Long> ids = new ArrayList<>();
        for (T row : rows) ids.add(id.apply(row));
        // sort(null) uses natural order, so rows compare equal in any database order.
        ids.sort(null);
        return ids;
    }
}

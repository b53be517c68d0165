/*
 * Robolectric tests that drive the profile screen of the running app against the in-process
 * backend, checking both what the screen shows and what the server stored for the member. Each
 * test signs in (through the splash and sign-in screens, or directly with the inherited
 * signInAndSync), opens the profile from the drawer, then edits fields, picks pictures through a
 * faked gallery result, deletes the picture or logs out. The helpers below share the inherited
 * `context` and `server` and are called in the same order as a user's taps: open the screen, tap,
 * then wait for the request and the snackbar.
 */
package com.obronix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.obronix.android.activities.LoginActivity;
import com.obronix.android.activities.MainActivity;
import com.obronix.android.activities.ProfileActivity;
import com.obronix.android.activities.SplashActivity;
import com.obronix.android.utils.MemberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import backend.State;

/** Profile (jobs 25 and 26): edit, email activation, picture change and delete, log out. */
public class ProfileTest extends AppTestCase {

    @Test
    public void editSavesNamesAndEmailAndSendsActivation() {
        MainActivity main = startAndSignIn("09120001001");
        // The assertions read this member's fields after each request, so they check what the
        // server now holds.
        State.Member me = server.state().memberByMobile("09120001001");
        ProfileActivity profile = openProfile(main);
        // The verify button stays hidden while the member has no email.
        assertEquals(View.GONE, profile.findViewById(R.id.verify_email).getVisibility());

        // The email has no domain ending, so the whole update is refused and even the valid names
        // are not stored, which the next assertion checks.
        edit(profile, "Nika", "Rad", "nika@example");
        waitForSnackbar(profile, "The email address is not valid");
        assertEquals("", me.firstName);

        edit(profile, "Nika", "Rad", "nika@example.com");
        waitForSnackbar(profile, context.getString(R.string.profile_updated));
        assertEquals("Nika", me.firstName);
        assertEquals("Rad", me.lastName);
        assertEquals("nika@example.com", me.email);
        assertEquals("user" + me.id, me.username); // the stored username goes along unchanged

        // Robolectric does not move the other activity through its lifecycle, so main is resumed
        // by hand to let it refresh the drawer header.
        profile.onSupportNavigateUp();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // The header shows the saved names upper-cased and joined by a space.
        assertEquals("NIKA RAD", ((TextView) header(main).findViewById(R.id.name)).getText().toString());

        // A fresh profile screen must load the saved values, and now that an email exists the
        // verify button shows.
        ProfileActivity again = openProfile(main);
        assertEquals("Nika", ((EditText) again.findViewById(R.id.first_name)).getText().toString());
        View verify = again.findViewById(R.id.verify_email);
        assertEquals(View.VISIBLE, verify.getVisibility());
        verify.performClick();
        waitForSnackbar(again, "An activation link was sent to nika@example.com");
    }

    @Test
    public void galleryPictureIsShrunkUploadedShownAndDeleted() throws IOException {
        MainActivity main = startAndSignIn("09120001002");
        State.Member me = server.state().memberByMobile("09120001002");
        me.firstName = "Sara"; // set elsewhere; the picture's silent updates must keep it
        ProfileActivity profile = openProfile(main);
        // A 1000 by 1000 noise image at quality 100 is well over 200 KB, so the app has to shrink
        // it before upload.
        File picture = picture("big.jpg", 1000, 100);
        assertTrue(picture.length() > 200 * 1024);

        pickFromGallery(profile, picture);
        // Polls until the server has both the file and the member's profileImage set to
        // "<id>.jpg".
        waitFor("the upload and the profile update", () -> (me.id + ".jpg").equals(me.profileImage));
        byte[] stored = server.state().profileImages.get(me.id + ".jpg");
        // The stored file is at most 200 KB and still decodes, so the app re-encoded it rather
        // than cutting it off.
        assertTrue(stored.length <= 200 * 1024);
        assertNotNull(BitmapFactory.decodeByteArray(stored, 0, stored.length));
        assertEquals("Sara", me.firstName);
        // The URL the app keeps for the picture serves exactly the stored bytes.
        assertArrayEquals(stored, download(MemberUtils.getProfileImage(context)));
        waitFor("the picture on the profile", () -> showsPicture(profile.findViewById(R.id.profile_image)));
        waitForSnackbar(profile, context.getString(R.string.profile_updated));

        profile.onSupportNavigateUp();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        waitFor("the picture in the drawer", () -> showsPicture(header(main).findViewById(R.id.profile_image)));

        ProfileActivity again = openProfile(main);
        String url = MemberUtils.getProfileImage(context);
        // With a picture present the photo dialog has three items, and item 2 starts the delete.
        chooseInPhotoDialog(again, 2, 3);
        waitFor("the delete", () -> me.profileImage.isEmpty());
        assertNull(server.state().profileImages.get(me.id + ".jpg"));
        assertEquals("Sara", me.firstName);
        assertFalse(showsPicture(again.findViewById(R.id.profile_image)));
        // The old URL now answers with the server's not-found text instead of an image.
        assertTrue(new String(download(url)).contains("Image not found"));
    }

    @Test
    public void pictureIsReducedToTheServersLimit() throws IOException {
        // The limit is in KB: the checks below compare against 20 * 1024 bytes.
        server.state().settings.profileImageMaxFileSize = 20;
        MainActivity main = startAndSignIn("09120001003");
        State.Member me = server.state().memberByMobile("09120001003");
        ProfileActivity profile = openProfile(main);

        // Under the limit: sent as it is.
        File small = picture("small.jpg", 60, 90);
        // A 60 pixel image at quality 90 stays under 20 KB, so it must be uploaded byte for byte
        // unchanged.
        assertTrue(small.length() < 20 * 1024);
        pickFromGallery(profile, small);
        waitFor("the first upload", () -> server.state().profileImages.containsKey(me.id + ".jpg"));
        assertArrayEquals(Files.readAllBytes(small.toPath()), server.state().profileImages.get(me.id + ".jpg"));
        waitForSnackbar(profile, context.getString(R.string.profile_updated));

        // Far over it: the lowest quality is not enough, so the picture is also scaled down.
        File big = picture("big.jpg", 1000, 100);
        byte[] first = server.state().profileImages.get(me.id + ".jpg");
        pickFromGallery(profile, big);
        // The check compares references, so it passes once the server has put a new array under
        // the key, even if the bytes were alike.
        waitFor("the replacing upload", () -> server.state().profileImages.get(me.id + ".jpg") != first);
        byte[] stored = server.state().profileImages.get(me.id + ".jpg");
        assertTrue(stored.length <= 20 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decodes only the bounds, so the width can be read without loading the pixels.
        BitmapFactory.decodeByteArray(stored, 0, stored.length, bounds);
        // A width below 1000 shows the app also scaled the picture, since lowering quality alone
        // could not get under 20 KB.
        assertTrue("width " + bounds.outWidth, bounds.outWidth > 0 && bounds.outWidth < 1000);
    }

    @Test
    public void aPictureThatCannotBeReadIsReportedAndNotSaved() {
        MainActivity main = signInAndSync("09120001005");
        State.Member me = server.state().memberByMobile("09120001005");
        ProfileActivity profile = openProfile(main);
        // The file is never written, so reading the picked Uri fails.
        pickFromGallery(profile, new File(context.getCacheDir(), "gone.jpg"));
        waitForSnackbar(profile, context.getString(R.string.error_uploading_file));
        // No picture name reaches the member when the upload fails.
        assertEquals("", me.profileImage);
    }

    @Test
    public void logoutEndsTheSessionAndTheNextStartSignsIn() {
        MainActivity main = startAndSignIn("09120001004");
        String session = MemberUtils.getSessionId(context);
        assertNotNull(server.state().memberBySession(session));
        ProfileActivity profile = openProfile(main);

        profile.findViewById(R.id.logout).performClick();
        // The log-out tap opens a confirmation, and only its positive button ends the session.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSnackbar(profile, context.getString(R.string.youve_logged_out));
        // The session id is gone on the server as well as on the device.
        assertNull(server.state().memberBySession(session));
        assertFalse(MemberUtils.isLoggedIn(context));

        // Logging out starts the splash and finishes both screens, and with no session left the
        // splash goes on to the sign-in screen.
        SplashActivity splash = next(profile, SplashActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(profile.isFinishing());
        next(splash, LoginActivity.class);
    }

    // ---- helpers ----

    /** Starts the app from its launcher as a user does (splash, then the sign-in screen) and signs in. */
    private MainActivity startAndSignIn(String mobileNumber) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, LoginActivity.class);
        return signInAndSync(mobileNumber);
    }

    /** Opens the profile from the drawer, as a tap on its item does. */
    private static ProfileActivity openProfile(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Acts as a tap on the drawer's profile item, which starts the profile activity.
        nav.getMenu().performIdentifierAction(R.id.profile, 0);
        // The system would pause main when the profile covers it, so the resumes in the tests
        // follow a pause.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        return next(main, ProfileActivity.class);
    }

    private static View header(MainActivity main) {
        // The drawer's first header view holds the member's name and picture.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static void edit(ProfileActivity profile, String firstName, String lastName, String email) {
        ((EditText) profile.findViewById(R.id.first_name)).setText(firstName);
        ((EditText) profile.findViewById(R.id.last_name)).setText(lastName);
        ((EditText) profile.findViewById(R.id.email)).setText(email);
        profile.findViewById(R.id.update).performClick();
    }

    /** A JPEG of red noise (noise keeps it from compressing well). */
    private File picture(String name, int size, int quality) throws IOException {
        int[] pixels = new int[size * size];
        // Seeded with the size, so each size always gives the same pixels and the same file size.
        Random random = new Random(size);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = Color.rgb(200 + random.nextInt(56), random.nextInt(64), random.nextInt(64));
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    private static void chooseInPhotoDialog(ProfileActivity profile, int item, int items) {
        profile.findViewById(R.id.profile_image).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checking the item count first makes a dialog in the wrong state (with or without a
        // picture) fail here.
        assertEquals(items, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(item, null, list), item, list.getAdapter().getItemId(item));
    }

    /** Picks the file in the gallery; this device has no cropper, so the picture goes up uncropped. */
    private void pickFromGallery(ProfileActivity profile, File picture) {
        Application app = (Application) context;
        // Granting the read permission ahead of time keeps the app from asking for it, so the
        // gallery step goes straight to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Item 1 opens the gallery, and the dialog has two items without a picture and three with
        // one.
        chooseInPhotoDialog(profile, 1, MemberUtils.getProfileImage(context).isEmpty() ? 2 : 3);
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // With checking on, Robolectric fails any start of an activity nobody handles, so the
        // app's attempt to open a cropper fails and it uploads the picture as picked.
        shadowOf(app).checkActivities(true);
        try {
            shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        } finally {
            // Turned off again so later screens in the test can start activities that Robolectric
            // has no record of.
            shadowOf(app).checkActivities(false);
        }
    }

    private static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** True when the view shows a (red) picture rather than the grey placeholder. */
    private static boolean showsPicture(ImageView view) {
        Drawable drawable = view.getDrawable();
        // The grey placeholder is not a RoundedDrawable, so any other drawable counts as no
        // picture.
        if (!(drawable instanceof RoundedDrawable)) return false;
        Bitmap bitmap = ((RoundedDrawable) drawable).getSourceBitmap();
        // Only the centre pixel is checked: the noise pictures are red everywhere, and the
        // placeholder is not.
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(color) > 150 && Color.blue(color) < 120;
    }
}

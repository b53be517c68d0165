/*
 * Checks how lecture media are fetched, cached and opened. A video streams while an encrypted copy
 * is written to app storage, then plays from a decrypted temporary copy. A file lecture is saved
 * into Downloads, opened in a viewer and reopened from its encrypted cache, and failed downloads
 * leave no files behind. A loopback relay between the app and the backend counts requests per path
 * for course 1's lecture links, which shows that cached opens make no second request. Tests wait
 * on MyApplication.downloadTasks, keyed by link, to tell when a download has ended. Static helpers
 * here are also used by ExamplesTest.
 */
package com.obronix.android;

import static com.obronix.android.CoursesTest.clickRow;
import static com.obronix.android.CoursesTest.openCourse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;
import br.com.simplepass.loadingbutton.presentation.State;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obronix.android.activities.CourseActivity;
import com.obronix.android.activities.CourseLectureActivity;
import com.obronix.android.activities.VideoActivity;
import com.obronix.android.utils.AESCrypt;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tcking.github.com.giraffeplayer2.VideoView;

public class LectureMediaTest extends AppTestCase {
    /**
     * This relay is created by relayLectureFiles and is null in tests that never call it.
     */
    private HttpServer relay;
    /** Requests per path that reached the backend through the relay. */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    @After
    public void stopRelay() {
        // The relay is stopped with no delay after each test.
        if (relay != null) relay.stop(0);
    }

    @Test
    public void aVideoStreamsWhileItsEncryptedCopyDownloadsThenPlaysFromTheCacheAndOfflineAsksForInternet() throws Exception {
        // Course 1's lecture links now point at the relay, so every fetch is counted.
        String link = relayLectureFiles() + "/files/lecture1.mp4";
        CourseActivity course = openCourse(signInAndSync("09120000701"), "Android Basics");
        clickRow(course.findViewById(R.id.content), "Welcome");
        CourseLectureActivity lecture = next(course, CourseLectureActivity.class);

        // The first tap both starts the player and starts the encrypted download.
        lecture.findViewById(R.id.action).performClick();
        VideoView streaming = next(lecture, VideoActivity.class).findViewById(R.id.video);
        // Streaming plays the remote relay link itself, not a local file.
        assertEquals(Uri.parse(link), streaming.getVideoInfo().getUri());
        assertTrue(streaming.getPlayer().isPlaying());
        // The download has ended once its link leaves downloadTasks.
        waitFor("the encrypted copy", () -> !MyApplication.downloadTasks.containsKey(link));
        File enc = only(".mp4.enc");
        // No partial .tmp file remains after the encrypted copy is written.
        assertEquals(List.of(), find(".mp4.tmp"));
        assertDecryptsTo("ObroNix", enc, backendFile("lecture1.mp4"));

        // On the second tap the player is built from the started intent, so its full lifecycle can
        // be driven later.
        lecture.findViewById(R.id.action).performClick();
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, shadowOf(lecture).getNextStartedActivity()).setup();
        VideoView cached = player.get().findViewById(R.id.video);
        waitFor("the decrypted copy to play", () -> cached.getVideoInfo().getUri() != null);
        assertTrue(cached.getPlayer().isPlaying());
        // The playing URI is a local file whose bytes equal the plain backend video.
        assertArrayEquals(backendFile("lecture1.mp4"), Files.readAllBytes(Path.of(cached.getVideoInfo().getUri().getPath())));
        // The relay saw one request for the video across both opens, so the second open used the
        // cache.
        assertEquals(1, requests.get("/files/lecture1.mp4").get());
        // Leaving the player removes its plain copy.
        player.pause().stop().destroy();
        // The suffix ".mp4" does not match the ".mp4.enc" copy, which stays; only the plain copy
        // must be gone.
        assertEquals(List.of(), find(".mp4"));

        // Left while it decrypts (the decryption held back), the screen takes its dialog with it.
        List<Runnable> decryption = new ArrayList<>();
        // Async tasks are queued into this list and never run, so the decryption dialog stays
        // open.
        ShadowPausedAsyncTask.overrideExecutor(decryption::add);
        lecture.findViewById(R.id.action).performClick();
        ActivityController<VideoActivity> left = Robolectric.buildActivity(VideoActivity.class, shadowOf(lecture).getNextStartedActivity()).setup();
        // Passing null restores the normal executor for the steps that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Dialog decrypting = ShadowDialog.getLatestDialog();
        assertTrue(decrypting.isShowing());
        left.pause().stop().destroy();
        // Destroying the screen also dismissed its dialog.
        assertFalse(decrypting.isShowing());

        // A cached copy cut short (emptied when its encryption failed) is dropped on the next open.
        Files.write(enc.toPath(), new byte[0]);
        lecture.findViewById(R.id.action).performClick();
        next(lecture, VideoActivity.class);
        // The empty cached file fails to decrypt and is then deleted.
        waitFor("the decryption to fail", () -> !enc.exists());

        // Offline, the course's demo (not cached) cannot play.
        goOffline();
        // Tapping the course image opens the demo video.
        course.findViewById(R.id.image).performClick();
        VideoActivity offline = next(course, VideoActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your internet connection", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Offline, the player is given no URI at all.
        assertNull(((VideoView) offline.findViewById(R.id.video)).getVideoInfo().getUri());
    }

    @Test
    public void aFreeFileLectureDownloadsIntoDownloadsOpensInAViewerAndReopensFromItsEncryptedCache() throws Exception {
        String link = relayLectureFiles() + "/files/notes.pdf";
        CourseActivity course = openCourse(signInAndSync("09120000702"), "Android Basics");
        clickRow(course.findViewById(R.id.content), "Going further");
        clickRow(course.findViewById(R.id.content), "Setup notes");
        CourseLectureActivity lecture = next(course, CourseLectureActivity.class);
        CircularProgressButton action = lecture.findViewById(R.id.action);
        // The label is read before any permission is granted.
        assertEquals("Download file", action.getText().toString());

        // Without the storage permission a tap only asks for it.
        action.performClick();
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf((Application) context).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(lecture).getLastRequestedPermission().requestedPermissions[0]);
        // No download was started while the permission was missing.
        assertFalse(MyApplication.downloadTasks.containsKey(link));

        shadowOf(lecture.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        action.performClick();
        assertEquals(State.PROGRESS, action.getState());
        // nextViewer blocks until the viewer intent appears, so the checks below see the finished
        // download.
        Intent viewer = nextViewer();
        assertEquals("application/pdf", viewer.getType());
        assertArrayEquals(backendFile("notes.pdf"), read(context, viewer.getData()));
        // After the file is handed to the viewer, the button is idle, its label is restored and
        // its progress is 100.
        assertEquals(State.IDLE, action.getState());
        assertEquals("Download file", action.getText().toString());
        assertEquals(100f, progressOf(action), 0);
        // The plain copy goes into Downloads under a folder named after the course and then the
        // lecture.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ObroNix/Courses/Android Basics/Setup notes");
        List<File> copies = find(folder, "");
        // Exactly one file is expected in that folder.
        assertEquals(1, copies.size());
        assertArrayEquals(backendFile("notes.pdf"), Files.readAllBytes(copies.get(0).toPath()));
        // The encrypted cache copy can still be in progress after the viewer opens, so the test
        // waits for its task to leave downloadTasks before decrypting.
        waitFor("the encrypted copy", () -> !MyApplication.downloadTasks.containsKey(link));
        assertDecryptsTo("AES_PASSWORD_PLACEHOLDER", only(".pdf.enc"), backendFile("notes.pdf"));

        action.performClick();
        Intent again = nextViewer();
        // The reopened file ends in .pdf, so the viewer gets the decrypted file and not the .enc
        // copy.
        assertTrue(again.getData().getPath().endsWith(".pdf"));
        assertArrayEquals(backendFile("notes.pdf"), read(context, again.getData()));
        // One relay request in total shows that the second open came from the cache.
        assertEquals(1, requests.get("/files/notes.pdf").get());
    }

    @Test
    public void aFailedDownloadRevertsTheButtonAndStoresNoDownload() throws Exception {
        // Course 1's stored JSON is edited directly. The first lecture of chapter 1 becomes a pdf
        // with a missing link, and the first lecture of chapter 0 gets a missing video link. No
        // relay is used here.
        JsonObject lectureChapter = server.state().courses.get(1L).getAsJsonArray("content").get(1).getAsJsonObject();
        lectureChapter.getAsJsonArray("lectures").get(0).getAsJsonObject().addProperty("link", server.baseUrl() + "/files/missing.pdf");
        lectureChapter.getAsJsonArray("lectures").get(0).getAsJsonObject().addProperty("type", "pdf");
        JsonObject videoChapter = server.state().courses.get(1L).getAsJsonArray("content").get(0).getAsJsonObject();
        videoChapter.getAsJsonArray("lectures").get(0).getAsJsonObject().addProperty("link", server.baseUrl() + "/files/missing.mp4");
        CourseActivity course = openCourse(signInAndSync("09120000703"), "Android Basics");
        shadowOf(course.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        clickRow(course.findViewById(R.id.content), "Going further");
        clickRow(course.findViewById(R.id.content), "Setup notes");
        CourseLectureActivity file = next(course, CourseLectureActivity.class);
        CircularProgressButton action = file.findViewById(R.id.action);
        assertEquals("View PDF", action.getText().toString());
        action.performClick();
        // The failed download is detected by its link leaving downloadTasks.
        waitFor("the download to end", () -> !MyApplication.downloadTasks.containsKey(server.baseUrl() + "/files/missing.pdf"));
        assertEquals(State.IDLE, action.getState());
        assertEquals("View PDF", action.getText().toString());
        // After the failure, Downloads is empty and no viewer was started.
        assertEquals(List.of(), find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ""));
        assertNull(shadowOf((Application) context).getNextStartedActivity());

        clickRow(course.findViewById(R.id.content), "Welcome");
        CourseLectureActivity video = next(course, CourseLectureActivity.class);
        video.findViewById(R.id.action).performClick();
        next(video, VideoActivity.class);
        waitFor("the video download to end", () -> !MyApplication.downloadTasks.containsKey(server.baseUrl() + "/files/missing.mp4"));
        // The failed video download leaves neither a partial copy nor an encrypted one.
        assertEquals(List.of(), find(".tmp"));
        assertEquals(List.of(), find(".enc"));
    }

    // ---- helpers ----

    /** Points course 1's lecture links at a loopback relay to the backend that counts requests; returns its base. */
    private String relayLectureFiles() throws IOException {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 means the
        // default.
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Each request is counted before it is forwarded, so failed fetches are counted too.
            requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            HttpURLConnection backend = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            // The body is read only on 200. Any other status is passed through with an empty body.
            byte[] body = backend.getResponseCode() == 200 ? backend.getInputStream().readAllBytes() : new byte[0];
            // A length of -1 tells HttpServer that no body follows, which is used when the body is
            // empty, such as for a 404.
            ex.sendResponseHeaders(backend.getResponseCode(), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        relay.start();
        String base = "http://127.0.0.1:" + relay.getAddress().getPort();
        // Every lecture link in course 1 has the backend base replaced by the relay base.
        for (JsonElement chapter : server.state().courses.get(1L).getAsJsonArray("content"))
            for (JsonElement lecture : chapter.getAsJsonObject().getAsJsonArray("lectures"))
                lecture.getAsJsonObject().addProperty("link", lecture.getAsJsonObject().get("link").getAsString().replace(server.baseUrl(), base));
        return base;
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is set as the active network, which the app is expected to
        // treat as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    /** Waits for the app to hand a file to a viewer and returns that intent. */
    private Intent nextViewer() {
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent that it polls for.
        waitFor("a viewer", () -> (started[0] = shadowOf((Application) context).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }

    /** The bytes a viewer gets for the uri: the file the app's FileProvider maps it to. */
    static byte[] read(Context context, Uri uri) throws Exception {
        // FileProvider's path strategy is private, so it is reached by reflection using the URI's
        // authority, and it then maps the URI to its file.
        Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, context, uri.getAuthority());
        Method file = paths.getClass().getMethod("getFileForUri", Uri.class);
        file.setAccessible(true);
        return Files.readAllBytes(((File) file.invoke(paths, uri)).toPath());
    }

    static byte[] backendFile(String name) throws IOException {
        // Files are read from a files folder under the backend.dir property, which defaults to
        // stubs/server.
        return Files.readAllBytes(Path.of(System.getProperty("backend.dir", "stubs/server"), "files", name));
    }

    /** The encrypted file differs from the plain bytes and the job's cipher gives them back. */
    static void assertDecryptsTo(String password, File enc, byte[] plain) throws Exception {
        // The encrypted bytes must differ from the plain bytes.
        assertFalse(java.util.Arrays.equals(plain, Files.readAllBytes(enc.toPath())));
        File out = File.createTempFile("plain", null);
        // The file is decrypted into a temporary file so its bytes can be compared.
        new AESCrypt(password).decrypt(enc.getPath(), out.getPath());
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }

    private static float progressOf(CircularProgressButton button) throws Exception {
        // The button's progress field is private and is read by reflection.
        Field progress = CircularProgressButton.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getFloat(button);
    }

    private List<File> find(String suffix) {
        // Searches the app's internal files directory, where the cached copies are kept.
        return find(context.getFilesDir(), suffix);
    }

    private File only(String suffix) {
        List<File> found = find(suffix);
        // Exactly one match is required, and that file is returned.
        assertEquals(1, found.size());
        return found.get(0);
    }

    static List<File> find(File dir, String suffix) {
        List<File> out = new ArrayList<>();
        // listFiles returns null for a missing or unreadable directory, which gives an empty list.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                // The search goes into subdirectories and checks only file names, so an empty
                // suffix matches every file.
                if (f.isDirectory()) out.addAll(find(f, suffix));
                else if (f.getName().endsWith(suffix)) out.add(f);
            }
        return out;
    }
}

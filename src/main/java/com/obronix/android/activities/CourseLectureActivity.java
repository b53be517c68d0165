/*
 * Shows one lecture of a course and lets the user play, view or download its content. onCreate
 * loads the course from the local database and takes the chapter and lecture from its JSON content
 * by the 1-based numbers in the intent. It closes the screen if the user is not logged in, the
 * course is missing, or the lecture is paid and the course is not subscribed. The previous and
 * next links restart this screen with a neighbouring lecture, and the action button and cover
 * image both lead to downloadFile. downloadFile opens a cached encrypted copy if there is one;
 * otherwise it downloads the link through a task shared per URL, opens the file and then stores an
 * encrypted copy.
 */
package com.obronix.android.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import br.com.simplepass.loadingbutton.presentation.State;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.kevinsawicki.http.HttpRequest;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.Course;
import com.obronix.android.utils.AESCrypt;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DownloadUtils;
import com.obronix.android.utils.FileUtils;
import com.obronix.android.utils.Intents;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.NetworkUtils;
import com.obronix.android.utils.PermissionManager;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick dispatches on the id of the tapped view.
 */
public class CourseLectureActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = CourseLectureActivity.class.getCanonicalName();

    private EndPoints mEndPoints;
    private APIManager mAPIManager;
    /**
     * Opened in onCreate and closed in onDestroy; here it is used only to load the course.
     */
    private DatabaseOpenHelper mDB;
    /**
     * Anchor view for the error snackbars shown from downloadFile.
     */
    private View rootLayout;

    /**
     * Hidden unless the lecture has a non-empty link of a known type; its animation and progress
     * show decrypting or downloading.
     */
    private CircularProgressButtonPlus actionButton;
    private TextViewPlus prevLectureText, nextLectureText;

    private Course course = null;
    /**
     * 1-based positions as passed in the intent: the chapter in the course content and the lecture
     * within that chapter.
     */
    private int chapter, lecture;
    private JSONObject chapterObject, lectureObject;
    /**
     * Neighbours within the same chapter only; each stays null at the chapter's ends, which hides
     * the matching link.
     */
    private JSONObject prevLectureObject = null, nextLectureObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_lecture);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);
        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);

        // If no course is found for the id, course is null and the check below closes the screen.
        course = mDB.getCourse(getIntent().getLongExtra("course", 0), false);
        // Both numbers default to 1, the first chapter and its first lecture.
        chapter = getIntent().getIntExtra("chapter", 1);
        lecture = getIntent().getIntExtra("lecture", 1);

        if (!MemberUtils.isLoggedIn(this) || course == null) {
            finish();
        } else {
            try {
                // The numbers are 1-based, so chapter 2, lecture 3 reads index 1 of the content
                // array and index 2 of its lectures; an out-of-range number throws JSONException,
                // and the outer catch turns that into finish().
                chapterObject = new JSONArray(course.content).getJSONObject(chapter - 1);
                lectureObject = chapterObject.getJSONArray("lectures").getJSONObject(lecture - 1);
                boolean lectureFree = lectureObject.getBoolean("free");

                // Without a subscription only free lectures may be opened. finish() does not stop
                // this method, so the return is what keeps the rest of the setup from running.
                if (!course.isSubscribed && !lectureFree) {
                    finish();
                    return;
                }

                // Index lecture is the next lecture because the numbers are 1-based. For example,
                // with 3 lectures, lecture 3 needs a length of at least 4, so nextLectureObject
                // stays null.
                if (lecture > 1) prevLectureObject = chapterObject.getJSONArray("lectures").getJSONObject(lecture - 2);
                if (chapterObject.getJSONArray("lectures").length() >= lecture + 1) nextLectureObject = chapterObject.getJSONArray("lectures").getJSONObject(lecture);

                getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), course.name + " / " + chapterObject.getString("name"), getString(R.string.font_bold)));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // Make the toolbar title scroll as a marquee by reaching its private title view
                try {
                    // If the Toolbar has no field by this name, the exception is only logged and
                    // the title keeps its default look.
                    Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                    f.setAccessible(true);
                    final TextView titleTextView = (TextView) f.get(toolbar);

                    titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    titleTextView.setFocusable(true);
                    titleTextView.setFocusableInTouchMode(true);
                    titleTextView.requestFocus();
                    titleTextView.setSingleLine(true);
                    // The marquee scrolls only while the view is single-line and selected; a
                    // repeat limit of -1 makes it repeat without end.
                    titleTextView.setSelected(true);
                    titleTextView.setMarqueeRepeatLimit(-1);
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }

                prevLectureText = findViewById(R.id.prev_lecture);
                ((View) prevLectureText.getParent()).setVisibility(prevLectureObject != null ? View.VISIBLE : View.INVISIBLE);
                prevLectureText.setOnClickListener(this);
                prevLectureText.setText(prevLectureObject != null ? prevLectureObject.getString("name") : "");

                nextLectureText = findViewById(R.id.next_lecture);
                ((View) nextLectureText.getParent()).setVisibility(nextLectureObject != null ? View.VISIBLE : View.INVISIBLE);
                nextLectureText.setOnClickListener(this);
                nextLectureText.setText(nextLectureObject != null ? nextLectureObject.getString("name") : "");

                RoundedImageView imageView = findViewById(R.id.image);
                Glide.with(this)
                        .load(course.image)
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).dontTransform().timeout(30 * 1000))
                        .into(imageView);

                AppCompatImageView playImage = findViewById(R.id.play);
                // Only video lectures make the cover image tappable; for other types the play
                // overlay is hidden.
                if (lectureObject.getString("type").equals("video")) imageView.setOnClickListener(this);
                else playImage.setVisibility(View.GONE);

                ((TextViewPlus) findViewById(R.id.name)).setText(lectureObject.getString("name"));
                ((TextViewPlus) findViewById(R.id.description)).setText(lectureObject.getString("description"));

                // Without instructor data the whole instructor section is hidden, and no click
                // listener is attached to instructor_view.
                if (course.instructorObject != null) {
                    RoundedImageView instructorImage = findViewById(R.id.instructor_image);
                    Glide.with(this)
                            .load(course.instructorObject.profile_image)
                            .apply(new RequestOptions().placeholder(R.drawable.profile_image).error(R.drawable.profile_image).dontTransform().timeout(30 * 1000))
                            .into(instructorImage);

                    findViewById(R.id.instructor_view).setOnClickListener(this);
                    ((TextViewPlus) findViewById(R.id.instructor)).setText(MemberUtils.getProfileName(course.instructorObject.username, course.instructorObject.first_name, course.instructorObject.last_name));
                } else {
                    findViewById(R.id.instructor_section).setVisibility(View.GONE);
                }

                actionButton = findViewById(R.id.action);
                actionButton.setVisibility(View.GONE);
                actionButton.saveInitialState();
                // An empty link leaves the button hidden, and so does any type other than video,
                // file or pdf; the listener is attached either way.
                if (!lectureObject.getString("link").isEmpty()) {
                    actionButton.setVisibility(View.VISIBLE);

                    if (lectureObject.getString("type").equals("video")) {
                        actionButton.setText(getString(R.string.play_video));
                    } else if (lectureObject.getString("type").equals("file")) {
                        actionButton.setText(getString(R.string.download_file));
                    } else if (lectureObject.getString("type").equals("pdf")) {
                        actionButton.setText(getString(R.string.view_pdf));
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }
                actionButton.setOnClickListener(this);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
                finish();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDB.closeDB();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev_lecture:
                // Opens a new instance for the previous lecture in the same chapter and finishes
                // this one, so Back skips the lectures visited before.
                Intent intent = new Intent(this, CourseLectureActivity.class);
                intent.putExtra("course", course.id);
                intent.putExtra("chapter", chapter);
                intent.putExtra("lecture", lecture - 1);
                startActivity(intent);
                finish();
                break;
            case R.id.next_lecture:
                intent = new Intent(this, CourseLectureActivity.class);
                intent.putExtra("course", course.id);
                intent.putExtra("chapter", chapter);
                intent.putExtra("lecture", lecture + 1);
                startActivity(intent);
                finish();
                break;
            // The button and the cover image share one path; a JSONException or other failure
            // inside downloadFile is only logged.
            case R.id.action:
            case R.id.image:
                try {
                    downloadFile();
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
                break;
            case R.id.instructor_view:
                intent = new Intent(this, InstructorActivity.class);
                // The instructor's id from the course is passed to the instructor screen.
                intent.putExtra("id", course.instructor);
                startActivity(intent);
                break;
        }
    }

    /**
     * Downloadable lectures first need write-storage permission; if it is missing, the method asks
     * for it and returns, so the user must tap again. A non-downloadable video is streamed by
     * handing its link to VideoActivity. Every other case uses the app-private cache: an existing
     * encrypted copy is decrypted and opened. Otherwise the link is downloaded to a .tmp file,
     * opened and then encrypted into the cache.
     */
    private void downloadFile() throws JSONException {
        final boolean isDownloadable = lectureObject.getBoolean("downloadable");
        if (isDownloadable) {
            if (!PermissionManager.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                PermissionManager.verifyPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
                return;
            }
        } else {
            if (lectureObject.getString("type").equals("video")) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("url", lectureObject.getString("link"));
                startActivity(intent);
                return;
            }
        }

        final String url = lectureObject.getString("link");
        // All four paths share one name: the Base64 of the link plus the link's own extension,
        // taken from its last dot. A link ending in .pdf gives a name ending in .pdf; the cache
        // copy adds .enc and the download target adds .tmp, all under getFilesDir. The public copy
        // also nests the course and lecture names as folders.
        final String localFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ObroNix" + "/Courses/" + course.name + "/" + lectureObject.getString("name") + "/" + HttpRequest.Base64.encode(url) + url.substring(url.lastIndexOf(".")),
                localEncryptedFileUri = getFilesDir().getAbsolutePath() + "/" + HttpRequest.Base64.encode(url) + url.substring(url.lastIndexOf(".")) + ".enc",
                localRoamingFileUri = getFilesDir().getAbsolutePath() + "/" + HttpRequest.Base64.encode(url) + url.substring(url.lastIndexOf(".")) + ".tmp",
                localDecryptedFileUri = getFilesDir().getAbsolutePath() + "/" + HttpRequest.Base64.encode(url) + url.substring(url.lastIndexOf("."));
        // Copying to public Downloads happens only for downloadable lectures. The resolved path
        // must also stay under Downloads/ObroNix/Courses, because course and lecture names go
        // into it unchanged.
        final boolean copyToDownloads = isDownloadable && isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ObroNix" + "/Courses", localFile);

        // A cached encrypted copy exists: decrypt it and open it instead of downloading again
        if (new File(localEncryptedFileUri).exists()) {
            // The button animates while the decryption runs on a pool thread.
            actionButton.startAnimation();

            LogUtils.e(Log.INFO, TAG, "decrypting " + localEncryptedFileUri + "...");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Uses the same password string as the encrypt step below; the two must
                        // match for a cached copy to decrypt.
                        AESCrypt aes = new AESCrypt("AES_PASSWORD_PLACEHOLDER");
                        // Makes sure the output file exists before decrypt writes to it;
                        // createNewFile leaves an existing file alone.
                        new File(localDecryptedFileUri).createNewFile();
                        aes.decrypt(localEncryptedFileUri, localDecryptedFileUri);
                    } catch (Exception e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        // Deleting a cache file that fails to decrypt means the next tap downloads
                        // it again instead of failing on the same file.
                        new File(localEncryptedFileUri).delete();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread, so the button can be reset here.
                    actionButton.revertAnimation();

                    LogUtils.e(Log.INFO, TAG, "decrypting " + localEncryptedFileUri + " finished. results: " + localDecryptedFileUri);
                    // A failed decrypt removed the encrypted copy above, so there is nothing valid
                    // to copy or open.
                    if (!new File(localEncryptedFileUri).exists()) return;
                    if (copyToDownloads) {
                        LogUtils.e(Log.INFO, TAG, "copying " + localDecryptedFileUri + " to " + localFile + "...");
                        FileUtils.copyFile(localDecryptedFileUri, localFile, true);
                    }

                    try {
                        // Opens the decrypted plain copy, not the .enc file.
                        Intents.openFileViaIntent(getApplicationContext(), "", localDecryptedFileUri);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.msg_no_app)).show();
                    }

                    // deleteOnExit rather than delete leaves the file in place for the app that
                    // was just asked to open it.
                    new File(localDecryptedFileUri).deleteOnExit();
                    super.onPostExecute(aVoid);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Only the download path needs a connection; a cached copy opens offline.
            if (!NetworkUtils.isOnline(getApplicationContext())) {
                CustomFunctions.errorSnackBar(this, rootLayout, getString(R.string.connect_to_internet)).show();
                return;
            }

            actionButton.startAnimation();

            // Reuse a download already running for this link, if any
            DownloadUtils.DownloadTask downloadTask = MyApplication.downloadTasks.get(url) != null ? MyApplication.downloadTasks.get(url) : new DownloadUtils.DownloadTask();
            LogUtils.e(Log.INFO, TAG, "downloading " + url + "...");
            // A reused task gets this screen's listener, so progress and completion reach the
            // screen that was tapped last.
            downloadTask.setOnEventListener(new DownloadUtils.OnEventListener() {
                @Override
                public void onProgressUpdate(Integer[] progressValues) {
                    LogUtils.e(Log.INFO, TAG, "downloading " + url + ": " + progressValues[0] + "%");

                    try {
                        // Progress is shown only while the button is animating; once it is back to
                        // IDLE, late updates are ignored, and any error here is only logged.
                        if (!actionButton.getState().equals(State.IDLE)) {
                            actionButton.setProgress(progressValues[0]);
                        }
                    } catch (Exception e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onPostExecute(boolean success) {
                    // runOnUiThread makes the view and file work below run on the main thread,
                    // whatever thread calls back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.e(Log.INFO, TAG, "downloading " + url + " finished.");
                            actionButton.revertAnimation();

                            // A failed download leaves nothing to copy, open or encrypt.
                            if (!success) {
                                // Dropping the failed task from the map lets the next tap start a
                                // new one.
                                MyApplication.downloadTasks.remove(url);
                                return;
                            }

                            if (copyToDownloads) {
                                LogUtils.e(Log.INFO, TAG, "copying " + localRoamingFileUri + " to " + localFile + "...");
                                FileUtils.copyFile(localRoamingFileUri, localFile, true);
                            }

                            try {
                                // Opens the plain downloaded .tmp file while its encrypted copy is
                                // written in the background.
                                Intents.openFileViaIntent(getApplicationContext(), "", localRoamingFileUri);
                            } catch (ActivityNotFoundException e) {
                                LogUtils.e(1, TAG, Log.getStackTraceString(e));
                                CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.msg_no_app)).show();
                            }

                            // Keep an encrypted copy of the downloaded file for later use
                            LogUtils.e(Log.INFO, TAG, "encrypting " + localRoamingFileUri + "...");
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // Must match the decrypt password above, or the cached
                                        // copy can never be opened.
                                        AESCrypt aes = new AESCrypt("AES_PASSWORD_PLACEHOLDER");
                                        new File(localEncryptedFileUri).createNewFile();
                                        // Writes the encrypted cache copy that a later tap finds
                                        // and decrypts.
                                        aes.encrypt(Cipher.ENCRYPT_MODE, localRoamingFileUri, localEncryptedFileUri);
                                    } catch (Exception e) {
                                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                                        // A failed encryption removes any partial .enc file, so a
                                        // later tap downloads again rather than trying to decrypt
                                        // it.
                                        new File(localEncryptedFileUri).delete();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    LogUtils.e(Log.INFO, TAG, "encrypting " + localRoamingFileUri + " finished. result: " + localEncryptedFileUri);
                                    // The plain download is kept until the VM ends, like the
                                    // decrypted copy.
                                    new File(localRoamingFileUri).deleteOnExit();

                                    // The task stays registered until its encrypted copy is done.
                                    MyApplication.downloadTasks.remove(url);
                                    super.onPostExecute(aVoid);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            });
            // Passes one row: the link, then the target directory and file name split from the
            // .tmp path. A reused task that is still downloading is not started a second time.
            if (!downloadTask.isDownloading()) downloadTask.execute(new String[][]{{url, FileUtils.getFileDirectory(localRoamingFileUri), FileUtils.getFileName(localRoamingFileUri)}});
            // Registering by link lets a later tap, even from a new instance of this screen, find
            // this task and attach its own listener.
            MyApplication.downloadTasks.put(url, downloadTask);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The added separator stops a sibling such as CoursesX from matching Courses. For example,
     * folder /x/Courses and path /x/Courses/../y resolve to /x/y, which fails the check; an
     * IOException also counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
            return false;
        }
    }
}

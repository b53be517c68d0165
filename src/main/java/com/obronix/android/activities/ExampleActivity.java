/*
 * Shows one example, read from the local database by the "id" extra, and lets a logged-in member
 * either add it to the cart or, once subscribed, download and open its attachment. onCreate fills
 * the views and wires the clicks, and onClick sends the action button to doAction and the
 * instructor row to the instructor screen. doAction either builds a cart item and opens checkout
 * after a short delay, or reuses or starts a download task kept in the shared
 * MyApplication.downloadTasks map, keyed by the attachment URL. The task writes a temp file in app
 * storage; on success that file is copied to a public Downloads path and opened, so a later tap
 * opens the copy directly.
 */
package com.obronix.android.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.simplepass.loadingbutton.presentation.State;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.kevinsawicki.http.HttpRequest;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.model.CartItem;
import com.obronix.android.model.Example;
import com.obronix.android.utils.CartUtils;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DownloadUtils;
import com.obronix.android.utils.FileUtils;
import com.obronix.android.utils.Intents;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.NetworkUtils;
import com.obronix.android.utils.PermissionManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;

public class ExampleActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = ExampleActivity.class.getCanonicalName();

    /**
     * Opened in onCreate and closed in onDestroy; every database read on this screen goes through
     * it.
     */
    private DatabaseOpenHelper mDB;
    private View rootLayout;
    private CircularProgressButtonPlus actionButton;

    //data
    private Example example = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        //data
        example = mDB.getExample(getIntent().getLongExtra("id", 0), false);
        // A missing "id" extra falls back to 0. The screen closes before any view is filled when
        // the member is logged out or no example was found, so the code below can assume example
        // is not null.
        if (!MemberUtils.isLoggedIn(this) || (example == null)) {
            finish();
            return;
        } else {
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), example.name, getString(R.string.font_bold)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            try {
                // Reads the toolbar's private title view by reflection so a long title scrolls as
                // a marquee instead of being cut off. If the field is missing or the cast fails,
                // the exception is only logged and the plain title stays.
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView = (TextView) titleField.get(toolbar);
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                // -1 makes the marquee repeat without end.
                barTitleView.setMarqueeRepeatLimit(-1);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }

            RoundedImageView imageView = findViewById(R.id.image);
            Glide.with(this)
                    .load(example.image)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .dontTransform()
                            .timeout(30000))
                    .into(imageView);

            ((TextViewPlus) findViewById(R.id.name)).setText(example.name);
            ((TextViewPlus) findViewById(R.id.description)).setText(example.description);

            //price
            TextViewPlus oldPrice = findViewById(R.id.old_price);
            // The old price appears only when featured_price is above 0, and the main price then
            // shows featured_price instead of price. For example, price 120000 with featured_price
            // 90000 shows 120000 struck through and 90000 as the price, each formatted with ","
            // and converted by StringUtils.toPersianDigits into the template's #PRICE# slot.
            oldPrice.setVisibility(example.featured_price > 0 ? View.VISIBLE : View.GONE);
            oldPrice.setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber(example.price + "", ","))));
            // OR-ing adds the strike-through without clearing the view's other paint flags.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextViewPlus) findViewById(R.id.price)).setText(getString(R.string.template_price).replace("#PRICE#", StringUtils.toPersianDigits(StringUtils.formatNumber((example.featured_price > 0 ? example.featured_price : example.price) + "", ","))));

            //instructor
            if (example.instructorObject != null) {
                // The instructor image, name and click listener are set only when an instructor
                // object is present; otherwise the instructor row keeps its layout defaults and
                // does nothing when tapped.
                RoundedImageView pictureImageView = findViewById(R.id.instructor_image);
                Glide.with(this)
                        .load(example.instructorObject.profile_image)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.profile_image)
                                .error(R.drawable.profile_image)
                                .dontTransform()
                                .timeout(30000))
                        .into(pictureImageView);
                findViewById(R.id.instructor_view).setOnClickListener(this);

                ((TextViewPlus) findViewById(R.id.instructor)).setText(MemberUtils.getProfileName(example.instructorObject.username, example.instructorObject.first_name, example.instructorObject.last_name));
            }

            //button
            actionButton = findViewById(R.id.action);
            // This runs before doAction can call startAnimation and revertAnimation on the same
            // button.
            actionButton.saveInitialState();
            // The label follows isSubscribed, the same flag doAction branches on, so the button's
            // text matches what a tap does.
            actionButton.setText(getString(example.isSubscribed ? R.string.download : R.string.add_to_cart));
            actionButton.setOnClickListener(this);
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
        // The action and image ids both run doAction. Any exception it throws, JSONException
        // included, is logged, and the tap has no further effect.
        switch (v.getId()) {
            case R.id.action:
            case R.id.image:
                try {
                    doAction();
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
                break;
            case R.id.instructor_view:
                // The example's instructor value is passed on under the "id" extra.
                Intent intent = new Intent(this, InstructorActivity.class);
                intent.putExtra("id", example.instructor);
                startActivity(intent);
                break;
        }
    }

    /**
     * Adds the example to the cart and opens checkout when the member is not subscribed. Otherwise
     * it opens the saved attachment or downloads it first; the download path needs write
     * permission and a connection.
     */
    private void doAction() throws JSONException {
        if (!example.isSubscribed) {
            //add to cart
            CartItem item = new CartItem();
            item.id = example.id;
            item.type = "example";
            item.name = example.name;
            item.image = example.image;
            item.description = example.description;
            // Uses the same price rule as the on-screen price, so the cart gets the featured price
            // whenever one is set.
            item.price = (example.featured_price > 0 ? example.featured_price : example.price);
            item.example = example;

            CartUtils.addItemToCart(item, true, 1);

            // A Handler built on the main thread posts to it, so checkout opens 500 ms after the
            // item is added.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), CheckoutActivity.class);
                    startActivity(intent);
                }
            }, 500);
        } else {
            //download
            if (!PermissionManager.hasPermissions(ExampleActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                // Asks for permission and stops here; the member has to tap again after granting
                // it.
                PermissionManager.verifyPermissions(ExampleActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
                return;
            }

            String url = example.attachment;
            // Base64 of the URL gives one file name per attachment, and the extension is taken
            // from the URL's last dot. For example, an attachment URL ending in ".pdf" gives
            // <Downloads>/.../<example name>/<base64>.pdf and <filesDir>/<base64>.pdf.tmp. A URL
            // with no dot makes substring throw, which onClick catches and logs.
            final String fileBase64 = HttpRequest.Base64.encode(url);
            final String localFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ObroNix/Examples/" + example.name + "/" + fileBase64 + url.substring(url.lastIndexOf("."));
            final String localRoamingFileUri = getFilesDir().getAbsolutePath() + "/" + fileBase64 + url.substring(url.lastIndexOf(".")) + ".tmp";
            // A saved copy is opened directly only when no task for this URL is registered. While
            // a download is running the else branch reattaches to that task instead.
            if (new File(localFile).exists() && MyApplication.downloadTasks.get(url) == null) {
                //open
                try {
                    Intents.openFileViaIntent(getApplicationContext(), "", localFile);
                } catch (ActivityNotFoundException e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    // Shown when no installed app can open the file type.
                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.msg_no_app)).show();
                }
            } else {
                // An offline member gets an error message, and the button never starts animating.
                if (!NetworkUtils.isOnline(getApplicationContext())) {
                    CustomFunctions.errorSnackBar(this, rootLayout, getString(R.string.connect_to_internet)).show();
                    return;
                }

                actionButton.startAnimation();

                DownloadUtils.DownloadTask task;
                // Reusing the task from the shared map lets a download started by an earlier
                // instance of this screen keep running and report to this button.
                if (MyApplication.downloadTasks.get(url) != null) {
                    task = MyApplication.downloadTasks.get(url);
                } else {
                    task = new DownloadUtils.DownloadTask();
                }

                LogUtils.e(Log.INFO, TAG, "downloading " + url + "...");
                // The callbacks capture this activity's button and paths, so the task reports to
                // the screen that attached it last.
                task.setOnEventListener(new DownloadUtils.OnEventListener() {
                    @Override
                    public void onProgressUpdate(Integer[] progresses) {
                        // progresses[0] is read as a percentage, both in the log and as the
                        // button's progress.
                        LogUtils.e(Log.INFO, TAG, "downloading " + url + ": " + progresses[0] + "%");
                        try {
                            // Progress is applied only while the button is not idle, so an update
                            // that arrives after revertAnimation leaves the button unchanged.
                            // Errors here are logged and do not stop the download.
                            if (!actionButton.getState().equals(State.IDLE)) {
                                actionButton.setProgress(progresses[0]);
                            }
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onPostExecute(boolean success) {
                        // Moves to the UI thread before touching the button or starting an
                        // activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.e(Log.INFO, TAG, "downloading " + url + " finished.");
                                actionButton.revertAnimation();
                                // The entry ends with the run, so a saved file then opens without a
                                // new download.
                                MyApplication.downloadTasks.remove(url);
                                // A failed download leaves nothing to copy or open.
                                if (!success) {
                                    return;
                                }

                                //copy downloaded file from roaming to external
                                LogUtils.e(Log.INFO, TAG, "copying " + localRoamingFileUri + " to " + localFile + "...");
                                // Copies the finished temp file to the public path, overwriting
                                // it, then deletes the temp file.
                                FileUtils.copyFile(localRoamingFileUri, localFile, true);
                                // Runs only after the copy; the app-storage file is not kept once
                                // the public copy exists.
                                new File(localRoamingFileUri).delete();

                                //open
                                try {
                                    Intents.openFileViaIntent(getApplicationContext(), "", localFile);
                                } catch (ActivityNotFoundException e) {
                                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.msg_no_app)).show();
                                }
                            }
                        });
                    }
                });

                // A reused task that is still downloading is not executed again. A new task gets
                // the URL plus the directory and file name of the temp path.
                if (!task.isDownloading()) {
                    task.execute(new String[][]{{url, FileUtils.getFileDirectory(localRoamingFileUri), FileUtils.getFileName(localRoamingFileUri)}});
                }
                // Registers the task under its URL, or registers it again, so a later tap or
                // screen can find it until onPostExecute removes it.
                MyApplication.downloadTasks.put(url, task);
            }
        }
    }
}

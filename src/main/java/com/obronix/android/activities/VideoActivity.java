/*
 * Plays a video whose remote URL arrives as the "url" intent extra, and keeps an AES-encrypted
 * copy of it in app-private storage for later opens. onCreate derives three sibling paths from the
 * Base64 form of the URL: the encrypted cache (.enc), the download target (.tmp) and the plain
 * playable file. When the .enc file exists, a background task decrypts it and the UI thread then
 * plays the plain file. Otherwise the URL is streamed while a download task, registered in
 * MyApplication.downloadTasks, fetches the .tmp file, which is then encrypted to .enc and deleted.
 * onDestroy deletes the plain copy and dismisses the dialog.
 */
package com.obronix.android.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.kevinsawicki.http.HttpRequest;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.utils.AESCrypt;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DownloadUtils;
import com.obronix.android.utils.FileUtils;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;

import java.io.File;

import javax.crypto.Cipher;

import tcking.github.com.giraffeplayer2.VideoView;

public class VideoActivity extends AppCompatActivity {
    private static final String TAG = VideoActivity.class.getCanonicalName();
    private View rootLayout;
    private ProgressDialog progressDialog;
    /**
     * Plain copy produced from the cache. It is set only on the cached path, so onDestroy deletes
     * it there and finds it null when the video was streamed.
     */
    private File decryptedFile;

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootLayout = findViewById(R.id.root_layout);

        final String url = getIntent().getStringExtra("url");
        // A missing login or a missing URL closes the screen at once. The return keeps the rest of
        // onCreate from running on an activity that is finishing.
        if (!MemberUtils.isLoggedIn(VideoActivity.this) || (url == null)) {
            finish();

            return;
        }

        // The Base64 form of the whole URL becomes the file name stem, so the same URL always maps
        // to the same three files in getFilesDir().
        final String localBaseUri = HttpRequest.Base64.encode(url);
        // The extension is everything from the URL's last dot. For a URL ending in "intro.mp4"
        // with stem B, the three paths end in B.mp4.enc, B.mp4.tmp and B.mp4.
        final String localEncryptedFileUri = getFilesDir().getAbsolutePath() + "/" + localBaseUri + url.substring(url.lastIndexOf(".")) + ".enc";
        final String localRoamingFileUri = getFilesDir().getAbsolutePath() + "/" + localBaseUri + url.substring(url.lastIndexOf(".")) + ".tmp";
        final String localDecryptedFileUri = getFilesDir().getAbsolutePath() + "/" + localBaseUri + url.substring(url.lastIndexOf("."));
        final VideoView videoView = findViewById(R.id.video);
        // A cached encrypted copy exists: decrypt it and play it locally
        if (new File(localEncryptedFileUri).exists()) {
            decryptedFile = new File(localDecryptedFileUri);
            // The dialog can be cancelled with back but not by touching outside it. Cancelling
            // only hides the dialog, and the decrypt task keeps running.
            progressDialog = new ProgressDialog(VideoActivity.this);
            progressDialog.setMessage(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.please_wait), getString(R.string.font_bold)));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            LogUtils.e(Log.DEBUG, TAG, "decrypting " + localEncryptedFileUri + "...");

            // The thread pool executor is used so decryption is not queued behind other AsyncTasks
            // on the default serial executor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The encrypt step below uses this same passphrase, and both must match
                        // for a cached file to decrypt.
                        AESCrypt aesCrypt = new AESCrypt("ObroNix");
                        // The target file is created before decrypting. Playback is still tried
                        // on the decrypted path after a failure.
                        new File(localDecryptedFileUri).createNewFile();
                        aesCrypt.decrypt(localEncryptedFileUri, localDecryptedFileUri);
                    } catch (Exception e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        // A failed decrypt removes the encrypted copy, so the next open streams
                        // and downloads again.
                        new File(localEncryptedFileUri).delete();
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs this
                    // block immediately.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();

                            LogUtils.e(Log.DEBUG, TAG, "decrypting " + localEncryptedFileUri + " finished. results: " + localDecryptedFileUri);

                            try {

                                // Playback sits in a try so that a player error is only logged and
                                // the screen stays open. The aspect setting is the same as on the
                                // streaming path.
                                videoView.setVideoPath(localDecryptedFileUri);
                                videoView.getVideoInfo().setAspectRatio(4);
                                videoView.getPlayer().start();
                            } catch (Exception e) {
                                Log.e(TAG,"errrorrr:" + e );
                            }

                            // The player keeps reading the file while it plays. onDestroy deletes
                            // it, and deleteOnExit covers a VM exit before that.
                            new File(localDecryptedFileUri).deleteOnExit();
                        }
                    });

                    super.onPostExecute(result);
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                    Log.e(TAG, "values:" + values);
                    super.onProgressUpdate(values);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a network there is nothing to play: the screen stays open with an idle
            // player, and no download starts.
            if (!CustomFunctions.checkNetwork(VideoActivity.this)) {
                return;
            }

            // Stream the remote video and download an encrypted copy in the background
            videoView.setVideoPath(url);
            videoView.getVideoInfo().setAspectRatio(4);
            videoView.getPlayer().start();

            // downloadTasks is keyed by URL and shared between activity instances. Reopening the
            // screen during a download therefore streams again but does not start a second
            // download into the same .tmp file.
            if (MyApplication.downloadTasks.get(url) == null) {
                DownloadUtils.DownloadTask downloadTask = new DownloadUtils.DownloadTask();

                LogUtils.e(Log.DEBUG, TAG, "downloading " + url + "...");

                downloadTask.setOnEventListener(new DownloadUtils.OnEventListener() {
                    @Override
                    public void onProgressUpdate(final Integer[] values) {
                        // values[0] carries the download progress as a percentage.
                        LogUtils.e(Log.INFO, TAG, "downloading " + url + ": " + values[0] + "%");
                    }

                    @Override
                    public void onPostExecute(boolean success) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LogUtils.e(Log.DEBUG, TAG, "downloading " + url + " finished.");
                                LogUtils.e(Log.DEBUG, TAG, "encrypting " + localRoamingFileUri + "...");

                                // The encryption task also does the cleanup, so it is started even
                                // when the download failed.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // A failed download leaves nothing to encrypt, so no .enc
                                        // marks it as cached.
                                        if (!success) return null;
                                        try {
                                            AESCrypt aesCrypt = new AESCrypt("ObroNix");
                                            new File(localEncryptedFileUri).createNewFile();
                                            aesCrypt.encrypt(Cipher.ENCRYPT_MODE, localRoamingFileUri, localEncryptedFileUri);
                                        } catch (Exception e) {
                                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                                            // A failed encryption deletes the partial .enc file,
                                            // so a later open does not take it for a valid cache.
                                            new File(localEncryptedFileUri).delete();
                                        }


                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        LogUtils.e(Log.DEBUG, TAG, "encrypting " + localRoamingFileUri + " finished. result: " + localEncryptedFileUri);
                                        // The .tmp file is deleted in every case. The URL leaves
                                        // downloadTasks only here, after encryption, so no new
                                        // download for it can start while the .enc file is still
                                        // being written.
                                        new File(localRoamingFileUri).delete();
                                        MyApplication.downloadTasks.remove(url);

                                        super.onPostExecute(result);
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    }
                });
                // The task receives one row of three strings: the URL, the directory of the .tmp
                // target and its file name.
                downloadTask.execute(new String[][]{{url, FileUtils.getFileDirectory(localRoamingFileUri), FileUtils.getFileName(localRoamingFileUri)}});

                // The null check above and this put both run on the UI thread, so two opens of the
                // same URL cannot both register a download.
                MyApplication.downloadTasks.put(url, downloadTask);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog goes with the window, and the decrypted copy with the screen that plays it.
        if (progressDialog != null) progressDialog.dismiss();
        // Deletes the plain decrypted file when the screen is destroyed, so the unencrypted copy
        // is kept only while it is being played.
        if (decryptedFile != null) decryptedFile.delete();
    }
}

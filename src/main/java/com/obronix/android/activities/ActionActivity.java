/*
 * A relay screen for incoming links. It reads the intent's data URI and finishes at once if there
 * is no URI or no host. Otherwise it opens MainActivity and closes itself. The path is only logged
 * and never changes where the user goes. Its dialog dismiss and cancel callbacks also close the
 * activity.
 */
package com.obronix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obronix.android.utils.LogUtils;

public class ActionActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    private static final String TAG = ActionActivity.class.getCanonicalName();

    private AppCompatActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Retrieve data out of the URI
        Uri uri = getIntent().getData();
        // Started without a data URI, for example from a plain launch intent, it closes with
        // nothing shown.
        if(uri == null) {
            finish();
            return;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        LogUtils.e(1, TAG, "host:" + host);
        LogUtils.e(1, TAG, "path:" + path);

        // A host is the only part of the URI required. Any non-null host leads to the same
        // MainActivity start.
        if(host == null) {
            finish();
            return;
        }
        // Start activity
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps this relay screen off the back stack, so Back from MainActivity
        // does not return to it.
        finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The isFinishing check stops a second finish call when the activity is already closing.
        if(!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

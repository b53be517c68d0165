/*
 * Shows a logged-in member every example from the local database in a vertical RecyclerView.
 * onCreate sets up the toolbar, registers a local broadcast receiver and fills the list through
 * initExamples, which the receiver calls again on each refresh. onDestroy closes the database
 * helper and unregisters the receiver.
 */
package com.obronix.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obronix.android.R;
import com.obronix.android.adapters.ExampleAdapter;
import com.obronix.android.model.Example;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Lists every example, newest first, and reloads the list when a "obronix_data_refreshed" local
 * broadcast arrives.
 */
public class ExamplesActivity extends AppCompatActivity {
    private final static String TAG = ExamplesActivity.class.getCanonicalName();

    private DatabaseOpenHelper mDB;
    private View rootLayout;

    private ExampleAdapter adapter;
    private RecyclerView examplesRecyclerView;

    //broadcast
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter adds only this action; the check keeps any other action from reloading
            // the list.
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initExamples();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examples);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        // A logged-out member never gets the receiver or the list set up.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        } else {
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.examples), getString(R.string.font_bold)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            try {
                // Same reflective marquee setup as the other screens; if it fails, it only logs.
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView = (TextView) titleField.get(toolbar);
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                barTitleView.setMarqueeRepeatLimit(-1);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }

            //broadcast
            IntentFilter filter = new IntentFilter();
            filter.addAction("obronix_data_refreshed");
            // Paired with the unregisterReceiver call in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

            //recyclerView
            adapter = new ExampleAdapter(this);
            examplesRecyclerView = findViewById(R.id.examples);
            examplesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            initExamples();
        }
    }

    /**
     * Reads the whole table again on each call and passes the result to the same adapter, then
     * sets the adapter on the RecyclerView again so every row is rebound. It runs once from
     * onCreate and once for each refresh broadcast.
     */
    private void initExamples() {
        ArrayList<Example> examples = mDB.searchExamples("SELECT * FROM examples ORDER BY id DESC");
        adapter.setItems(examples);
        examplesRecyclerView.setAdapter(adapter);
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
        // Removes the receiver registered in onCreate so no refresh reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

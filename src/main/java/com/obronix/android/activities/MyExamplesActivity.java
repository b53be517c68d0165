/*
 * Lists the member's subscribed examples in a vertical RecyclerView, newest id first, read from
 * the local database. onCreate finishes at once without a login. Otherwise it sets a scrolling
 * toolbar title, registers a refresh receiver and loads the list. Each "obronix_data_refreshed"
 * broadcast reloads the list into the same adapter. onDestroy closes the database helper and
 * unregisters the receiver.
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

public class MyExamplesActivity extends AppCompatActivity {
    private static final String TAG = MyExamplesActivity.class.getCanonicalName();

    private View rootLayout;
    private RecyclerView examplesRecyclerView;
    private ExampleAdapter adapter;
    private DatabaseOpenHelper mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examples);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        // onDestroy still runs after this early finish, and unregistering the receiver that was
        // never registered is ignored by LocalBroadcastManager.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        // Setting the title first makes Toolbar create the title view that the reflection below
        // reads.
        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.my_examples), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Make the toolbar title scroll as a marquee
        try {
            // Reflection on Toolbar's private title field. Any failure, including a null view, is
            // logged, and the title stays unscrolled.
            Field field = toolbar.getClass().getDeclaredField("mTitleTextView");
            field.setAccessible(true);
            TextView actionBarTitle = (TextView) field.get(toolbar);
            actionBarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            actionBarTitle.setFocusable(true);
            actionBarTitle.setFocusableInTouchMode(true);
            actionBarTitle.requestFocus();
            actionBarTitle.setSingleLine(true);
            actionBarTitle.setSelected(true);
            actionBarTitle.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("obronix_data_refreshed");
        // The receiver calls initExamples, which uses adapter and examplesRecyclerView. Both are
        // assigned just below, and a refresh must not be handled before they are set.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        adapter = new ExampleAdapter(this);
        examplesRecyclerView = findViewById(R.id.examples);
        examplesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        initExamples();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initExamples();
            }
        }
    };

    private void initExamples() {
        // There is no row limit and no empty-list branch: an empty result simply leaves the list
        // empty.
        ArrayList<Example> examples = mDB.searchExamples("SELECT * FROM examples WHERE is_subscribed = '1' ORDER BY id DESC");
        adapter.setItems(examples);
        // The same adapter instance is attached again after its items are replaced, on the first
        // load and on every refresh.
        examplesRecyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * This function close database connection and unregisters the refresh receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDB.closeDB();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}

/*
 * Lists every locally stored order in a vertical RecyclerView, highest id first. onCreate finishes
 * at once when no one is logged in. Otherwise it sets a scrolling toolbar title, registers a
 * receiver for "obronix_data_refreshed" and loads the list. Each broadcast reloads the rows
 * through DatabaseOpenHelper.searchOrders into the same OrderAdapter. onDestroy closes the
 * database helper and unregisters the receiver.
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
import com.obronix.android.adapters.OrderAdapter;
import com.obronix.android.model.apadana.Order;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MyOrdersActivity extends AppCompatActivity {
    private static final String TAG = MyOrdersActivity.class.getCanonicalName();

    private View rootLayout;
    private RecyclerView ordersRecyclerView;
    private OrderAdapter adapter;
    private DatabaseOpenHelper mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);

        // The helper is opened before this check. onDestroy still runs after finish(), and
        // LocalBroadcastManager ignores unregistering a receiver that was never registered.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        // The title is set before the reflection because Toolbar creates its title view only once
        // it has a non-empty title.
        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.my_orders), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Make the toolbar title scroll as a marquee
        try {
            // Reads Toolbar's private mTitleTextView to make the title scroll. If the field is
            // absent or null, the exception is logged and the title is left as it was.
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
        // The receiver calls initOrders, which needs adapter and ordersRecyclerView. Both are
        // assigned just below, before any refresh can be handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        adapter = new OrderAdapter(this);
        ordersRecyclerView = findViewById(R.id.orders);
        ordersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        initOrders();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("obronix_data_refreshed")) {
                initOrders();
            }
        }
    };

    /**
     * There is no subscription filter: every stored order is shown.
     */
    private void initOrders() {
        // Higher ids come first, and the query has no limit, so the list grows with the table.
        ArrayList<Order> orders = mDB.searchOrders("SELECT * FROM orders ORDER BY id DESC");
        adapter.setItems(orders);
        // The same adapter is attached again after setItems, on the first load and on each
        // refresh. An empty table gives an empty list.
        ordersRecyclerView.setAdapter(adapter);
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

/*
 * Hosts the home screen: a navigation host with a side drawer, a search box in the action bar and
 * a dialog for topping up the account balance. onCreate sets up navigation, runs the login,
 * version and data-refresh checks, and registers a local receiver. Each "obronix_data_refreshed"
 * broadcast, and each onResume, re-runs initDrawer, which redraws the drawer header and the fonts
 * of the menu items. Drawer menu taps start separate activities rather than navigation
 * destinations. The charge icon in the header opens chargeBalance, which opens a payment address
 * in the browser. onDestroy clears the static instance and releases the database helper and the
 * receiver that onCreate set up.
 */
package com.obronix.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.utils.ApadanaUtils;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.Intents;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener {

    /**
     * Only nav_home is a top-level destination, so only that destination shows the drawer toggle
     * and every other destination shows an Up arrow. onSupportNavigateUp must use this same
     * object.
     */
    private AppBarConfiguration mAppBarConfiguration;
    private DatabaseOpenHelper mDB;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    private RoundedImageView profileImage;
    private TextViewPlus nameText;
    private TextViewPlus balanceText;

    /**
     * Set to the newest instance in onCreate and set to null in onDestroy, so it is null once that
     * instance is gone.
     */
    public static Activity mInstance;

    private ListView searchResultsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mInstance = this;
        mDB = new DatabaseOpenHelper(this);

        searchResultsList = findViewById(R.id.search_results);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home)
                .setDrawerLayout(drawerLayout)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        MemberUtils.checkLogin(this, null);
        ApadanaUtils.checkVersionAndMaintenance(this);
        CustomFunctions.refreshData(getApplicationContext(), null);

        // With the title cleared, only the logo shows in the action bar. The search listeners in
        // onCreateOptionsMenu remove this logo and put it back.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.actionbar_logo));
        navView = findViewById(R.id.nav_view);
        // navView is the same view as navigationView. setupWithNavController installed its own
        // item listener, and this call replaces it, so drawer taps reach onNavigationItemSelected
        // instead of the NavController.
        navView.setNavigationItemSelectedListener(this);
        // All four header views are looked up in header 0, so the drawer layout needs a header
        // holding profile_image, name, balance and charge.
        profileImage = navView.getHeaderView(0).findViewById(R.id.profile_image);
        nameText = navView.getHeaderView(0).findViewById(R.id.name);
        balanceText = navView.getHeaderView(0).findViewById(R.id.balance);
        ((AppCompatImageView)navView.getHeaderView(0).findViewById(R.id.charge)).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("obronix_data_refreshed");
        // The receiver is registered for the whole life of the activity, not only while it is
        // visible, so refreshes redraw the drawer even while the activity is paused. onDestroy
        // must unregister it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Field initializers run during construction, so the receiver already exists when onCreate
     * registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initDrawer();
        }
    };

    /**
     * Redraws the drawer header from the stored member data and applies the regular font to every
     * drawer menu title again. It runs on each resume and on each refresh broadcast, so repeating
     * it must leave the same result.
     */
    private void initDrawer() {
        // The placeholder and the error image are the same drawable, so a missing profile image,
        // or one that fails or passes the 30-second timeout, shows the default picture.
        Glide.with(this)
                .load(MemberUtils.getProfileImage(this))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.profile_image)
                        .error(R.drawable.profile_image)
                        .dontTransform()
                        .timeout(30000))
                .into(profileImage);

        nameText.setText(MemberUtils.getProfileName(this).toUpperCase());
        // The stored "balance" (0 when none is saved) goes through formatNumber with "," and then
        // toPersianDigits. The result replaces the #BALANCE# marker in balance_template.
        balanceText.setText(getString(R.string.balance_template).replace("#BALANCE#", StringUtils.toPersianDigits(StringUtils.formatNumber("" + PreferencesManager.getLong(getApplicationContext(), "balance", 0L), ",")) ));
        Menu drawerMenu = navView.getMenu();

        for(int i = 0; i< drawerMenu.size(); ++i) {
            MenuItem menuItem = drawerMenu.getItem(i);
            // getTitle().toString() drops any spans left by an earlier pass, so each call styles
            // plain text instead of wrapping text that is already styled.
            menuItem.setTitle(WidgetManager.textWithFont(getApplicationContext(), menuItem.getTitle().toString(), getString(R.string.font_regular)));
        }
    }

    /**
     * Builds a dialog with an amount field and close and charge buttons. Only the charge button
     * does any work, and AlertDialog dismisses the dialog after either button.
     */
    private void chargeBalance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.charge_account, null);
        builder.setView(view);
        final EditTextPlus amountText = view.findViewById(R.id.amount);

        builder.setNegativeButton(getString(R.string.close), null);
        builder.setPositiveButton(getString(R.string.charge), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The leading "0" makes an empty field parse as 0 instead of failing. For example,
                // "250" becomes "0250", which parses to 250.
                int amount = Integer.parseInt("0" + amountText.getText().toString().trim());

                // Amounts below 100, including the 0 from an empty field, only show a toast. The
                // dialog still closes, so the user must open it again.
                if(amount<100) {
                    CustomFunctions.customToast(
                            getApplicationContext(),
                            getString(R.string.msg_minimum_amount),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    DeviceManager.hideKeyboard(MainActivity.this);
                    // EndPoints builds the charge address from the member id, the amount and the
                    // session id, each turned into a string, and Intents opens that address
                    // outside the app.
                    Intents.browseWebViaIntent(getApplicationContext(), "", new EndPoints(getApplicationContext()).chargeBalance("" + MemberUtils.getId(getApplicationContext()), "" + amount,  MemberUtils.getSessionId(getApplicationContext())));
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(R.string.charge_account));

        CustomFunctions.customAlertDialog(this,
                dialog
        );
        dialog.show();
        CustomFunctions.customAlertDialog(this,
                dialog
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The search item's action view is cast to the appcompat SearchView. search_src_text is
        // that view's inner text field, and here it gets the regular font.
        MenuItem menuItem = menu.findItem(R.id.action_search); // get the search MenuItem
        final SearchView searchView = (SearchView) menuItem.getActionView();  // get the actionview
        TextView searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_regular)));
        searchView.setQueryHint(getString(R.string.txt_search));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo is hidden while the search box is expanded. The close and submit
                // handlers below put it back.
                getSupportActionBar().setLogo(null);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.actionbar_logo));

                // Returning false keeps SearchView's default close behaviour, which clears the
                // text and collapses the box.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The box is collapsed before SearchActivity starts, so it is already closed when
                // the user comes back. The query travels in the "query" extra.
                searchView.onActionViewCollapsed();
                getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.actionbar_logo));
                Intent intentSearch = new Intent(getApplicationContext(), SearchActivity.class);
                intentSearch.putExtra("query", query);
                startActivity(intentSearch);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks each text change as handled, so typing alone triggers
                // nothing; only a submit starts a search.
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // NavigationUI handles Up first with the same configuration: at nav_home it opens the
        // drawer, and elsewhere it pops the back stack. The default handling runs only when
        // NavigationUI does nothing.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * This function close database connection and reset static variables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInstance = null;
        mDB.closeDB();
        // This matches the registration in onCreate. Without it, LocalBroadcastManager would keep
        // delivering refreshes to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each listed item starts its own activity on top of this one. Any other id starts
        // nothing, but still closes the drawer and is reported as handled.
        switch (item.getItemId()) {
            case R.id.categories: {
                startActivity(new Intent(this, CoursesCategoriesActivity.class));
                break;
            }

            case R.id.favorites: {
                startActivity(new Intent(this, FavoritesActivity.class));
                break;
            }

            case R.id.my_courses: {
                startActivity(new Intent(this, MyCoursesActivity.class));
                break;
            }

            case R.id.my_examples: {
                startActivity(new Intent(this, MyExamplesActivity.class));
                break;
            }

            case R.id.my_orders: {
                startActivity(new Intent(this, MyOrdersActivity.class));
                break;
            }

            case R.id.profile: {
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            }
        }

        // The drawer is closed at the right edge, so the layout must attach it there; closeDrawer
        // throws when no drawer has that gravity.
        drawerLayout.closeDrawer(Gravity.RIGHT);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the header's charge icon is registered with this listener, in onCreate.
        if(view.getId() == R.id.charge) {
            chargeBalance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing here picks up member data and balance changes made while another activity was
        // in front.
        initDrawer();
    }
}

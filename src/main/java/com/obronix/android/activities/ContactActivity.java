/*
 * Shows the contact screen to logged-in users and closes at once for anyone else. It sets a bold
 * toolbar title and makes the title scroll as a marquee by reaching into Toolbar's private title
 * view. When online it shows an embedded Google Maps iframe in a WebView; offline it hides the
 * map. Each of the seven contact views sends its clicks to onClick, which turns them into email,
 * phone-call or browser intents through Intents.
 */
package com.obronix.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.obronix.android.R;
import com.obronix.android.utils.Intents;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.NetworkUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.TextViewPlus;
import com.obronix.android.utils.view.WrappedWebView;

import java.lang.reflect.Field;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ContactActivity.class.getCanonicalName();

    // Private Layout Variables
    private View rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The check runs after the layout and toolbar are set, but the early return skips all view
        // wiring for logged-out users.
        if(!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar just above.
        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.contact), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Toolbar keeps its title TextView in the private field mTitleTextView, so reflection is
        // the only way to reach it. getDeclaredField looks only at the exact runtime class, so a
        // Toolbar subclass would throw. Any failure is logged, and the title stays a plain,
        // non-scrolling label.
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(toolbar);
            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleTextView.setFocusable(true);
            titleTextView.setFocusableInTouchMode(true);
            titleTextView.requestFocus();
            // A marquee runs only on a single-line, selected TextView. A repeat limit of -1 means
            // it scrolls forever.
            titleTextView.setSingleLine(true);
            titleTextView.setSelected(true);
            titleTextView.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        WrappedWebView mapView = findViewById(R.id.map);

        // Offline, the map is hidden instead of loading an iframe that could not fetch its
        // content.
        if(!NetworkUtils.isOnline(this.getApplicationContext())) {
            mapView.setVisibility(View.GONE);
        } else {
            // The embedded maps page in the iframe needs JavaScript to render.
            mapView.getSettings().setJavaScriptEnabled(true);
            // The URL sits inside HTML, so '&' is written as &amp; and the '%' in 100% as %25. The
            // 100% width and height fill the WebView.
            mapView.loadData("<html style='padding:0;margin:0'><body style='padding:0;margin:0'><iframe src='https://maps.google.com/maps?width=100%25&amp;height=100%25&amp;hl=en&amp;q=0.0,0.0+(Office)&amp;t=&amp;z=15&amp;ie=UTF8&amp;iwloc=B&amp;output=embed' allowfullscreen width=100% height=100% frameborder=0 style='border:0;padding:0;margin:0;'></iframe></body></html>", "text/html", "utf-8");
        }

        // Each view's id must match a case in onClick, or its click does nothing.
        TextViewPlus email = findViewById(R.id.email); email.setOnClickListener(this);
        TextViewPlus phone1 = findViewById(R.id.phone1); phone1.setOnClickListener(this);
        TextViewPlus phone2 = findViewById(R.id.phone2); phone2.setOnClickListener(this);
        AppCompatImageButton website = findViewById(R.id.website); website.setOnClickListener(this);
        AppCompatImageButton whatsapp = findViewById(R.id.whatsapp); whatsapp.setOnClickListener(this);
        AppCompatImageButton instagram = findViewById(R.id.instagram); instagram.setOnClickListener(this);
        AppCompatImageButton telegram = findViewById(R.id.telegram); telegram.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through the switch with no action.
        switch (v.getId()) {
            case R.id.email:
                Intents.sendEmailViaIntent(this, "", new String[]{"info@app-vendor.example"}, "", "");
                break;
            case R.id.phone1:
                // phone1 and the WhatsApp link share the same number, while phone2 uses a second
                // one.
                Intents.callViaIntent(this, "", "+15550100001");
                break;
            case R.id.phone2:
                Intents.callViaIntent(this, "", "+15550100002");
                break;
            case R.id.website:
                Intents.browseWebViaIntent(this, "", "https://app-vendor.example");
                break;
            case R.id.whatsapp:
                Intents.browseWebViaIntent(this, "", "https://wa.me/+15550100001");
                break;
            case R.id.instagram:
                // Unlike the other links, this call also gets the PackageManager, which Intents
                // receives along with the profile URL.
                Intents.browseInstagramProfileViaIntent(this, "", this.getPackageManager(), "https://instagram.com/appvendor");
                break;
            case R.id.telegram:
                Intents.browseWebViaIntent(this, "", "https://t.me/appvendor");
                break;
        }
    }
}

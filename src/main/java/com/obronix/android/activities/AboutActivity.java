package com.obronix.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obronix.android.R;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.WidgetManager;

/**
 * About screen, opened from the home menu. It shows the about text under a toolbar with an up
 * button.
 */
public class AboutActivity extends AppCompatActivity {

    private static final String TAG = AboutActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Logged-out users leave, as on the other screens.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.about), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

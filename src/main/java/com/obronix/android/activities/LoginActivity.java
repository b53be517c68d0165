/*
 * Runs sign-in as two pages in a pager that cannot be swiped, with LoginFragment on page 0 and
 * LoginConfirmFragment on page 1. The fragments call back into this activity through their
 * listener interfaces to switch pages, show snackbars, and share the mobile number and the isNew
 * flag. Those values live here so both pages see the same ones. A completed login moves to page 1,
 * initialises it and restarts the SMS retriever. A confirmed login shows a welcome message and,
 * two seconds later, replaces this activity with MainActivity. An already logged-in member closes
 * it at once.
 */
package com.obronix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.obronix.android.R;
import com.obronix.android.fragment.LoginConfirmFragment;
import com.obronix.android.fragment.LoginFragment;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.view.NonSwipeableViewPager;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements LoginFragment.CallbackListener,
        LoginConfirmFragment.CallBackListener {
    private static final String TAG = LoginActivity.class.getCanonicalName();
    private boolean isBackPressed = false;
    private Handler handler = new Handler();
    /**
     * Index 0 holds LoginFragment and index 1 holds LoginConfirmFragment; the casts in
     * onLoginCompleted and doSend rely on this order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    public NonSwipeableViewPager mViewpager;
    private View rootLayout;
    private String mobileNumber = "";
    private boolean isNew = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        rootLayout = findViewById(R.id.root_layout);
        if (MemberUtils.isLoggedIn(this)) {
            finish();
        } else {
            mViewpager = findViewById(R.id.viewpager);
            fragments.add(new LoginFragment());
            fragments.add(new LoginConfirmFragment());
            mViewpager.setAdapter(new LoginAdapter(getSupportFragmentManager()));
            startSmsRetriever();
        }
    }

    /**
     * Asks the Play services SMS Retriever to start listening for an incoming SMS and only logs
     * whether the start worked. The message itself arrives as a broadcast, not through this task.
     */
    private void startSmsRetriever() {
        final Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                LogUtils.e(1, TAG, "Successfully started retriever, expect broadcast intent");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtils.e(1, TAG, "Failed to start retriever: " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * The first press shows a toast and arms the flag, and a second press within 2000 ms exits.
     * The runnable clears the flag after that delay, so presses further apart each just show the
     * toast again.
     */
    @Override
    public void onBackPressed() {
        if (isBackPressed) {
            super.onBackPressed();
        } else {
            CustomFunctions.customToast(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            handler.postDelayed(backPressRunnable, 2000);
            isBackPressed = true;
        }
    }

    private Runnable backPressRunnable = new Runnable() {
        @Override
        public void run() {
            isBackPressed = false;
        }
    };

    @Override
    public void onLoginCompleted() {
        // The cast uses the instance kept current by LoginAdapter, so doInit reaches the page the
        // pager actually shows.
        mViewpager.setCurrentItem(1, true);
        ((LoginConfirmFragment) fragments.get(1)).doInit();
        startSmsRetriever();
    }

    @Override
    public void onLoginConfirmed() {
        CustomFunctions.successSnackBar(this, rootLayout, getString(R.string.welcome)).show();
        // Both finish and the start of MainActivity happen 2000 ms after the welcome snackbar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
        }, 2000);
    }

    /**
     * A type other than -1, 1 or 0 shows nothing.
     */
    @Override
    public void showMessage(int type, String message) {
        // -1 error, 1 success, 0 plain message
        switch (type) {
            case -1:
                CustomFunctions.errorSnackBar(this, rootLayout, message).show();
                break;
            case 1:
                CustomFunctions.successSnackBar(this, rootLayout, message).show();
                break;
            case 0:
                CustomFunctions.defaultSnackBar(this, rootLayout, message).show();
                break;
        }
    }

    @Override
    public void setMobileNumber(String number) {
        mobileNumber = number;
    }

    @Override
    public String getMobileNumber() {
        return mobileNumber;
    }

    @Override
    public void setNew(boolean is_new) {
        isNew = is_new;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * This lets either page trigger LoginFragment's send action through the instance at index 0.
     */
    @Override
    public void doSend() {
        ((LoginFragment) fragments.get(0)).doSend();
    }

    @Override
    public void removeView() {
        // Returns to the first page without clearing the stored number or the isNew flag.
        mViewpager.setCurrentItem(0, true);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The page count comes from the fragments list (2). Each page instantiated, including one the
     * fragment manager restored after a rotation, is put back in that list.
     */
    private class LoginAdapter extends FragmentPagerAdapter {
        public LoginAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }
    }
}

/*
 * Shows an animated splash while the app config loads, then opens the main screen for a logged-in
 * member or the login screen otherwise. Three runnables on one main-thread Handler coordinate
 * through two flags. The config listener posts dataLoadedRunnable one second after the load
 * completes or fails, timeoutRunnable fires after nine seconds, and the second of the two to run
 * posts launchRunnable. A tap on the splash can launch early once data is loaded. It also tags
 * crash reports with the member id and stores the messaging token.
 */
package com.obronix.android.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obronix.android.R;
import com.obronix.android.info.Config;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PreferencesManager;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity

{

    private final static String TAG = SplashActivity.class.getCanonicalName();

    private Runnable launchRunnable;

    private Runnable dataLoadedRunnable;

    private Runnable timeoutRunnable;



    private View spinnerView;



    /**
     * Created on the main thread, so every runnable posted to it runs there.
     */
    private Handler handler = new Handler();

    /**
     * Set by dataLoadedRunnable and read by the timeout and the tap handler.
     */
    private boolean isDataLoaded = false;

    private boolean isTimedOut = false;



    @Override

    protected void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);



        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);



        setContentView(R.layout.activity_splash);



        // Crash reports carry the member id, turned into a string.
        FirebaseCrashlytics.getInstance().setUserId("" + MemberUtils.getId(this));



        FirebaseApp.initializeApp(this);



        FirebaseMessaging.getInstance().getToken()

                .addOnCompleteListener(new OnCompleteListener<String>() {

                    @Override

                    public void onComplete(@NonNull Task<String> task) {

                        // A failed token fetch is only logged and nothing is stored.
                        if (!task.isSuccessful()) {

                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());

                            return;

                        }



                        String token = task.getResult();

                        // Kept in preferences under "fcm_token" for later use.
                        PreferencesManager.putString(getApplicationContext(), "fcm_token", token);

                    }

                });



        spinnerView = findViewById(R.id.spinner);



        final AppCompatImageView splashView = findViewById(R.id.splash);



        splashView.setBackgroundResource(R.drawable.splash);

        // The cast needs the splash drawable to be a frame animation.
        final AnimationDrawable splashAnimation = (AnimationDrawable) splashView.getBackground();



        splashAnimation.start();



        // tapping the splash skips the animation once the data is ready

        splashView.setOnClickListener(new View.OnClickListener()

        {

            @Override

            public void onClick(View view)

            {

                if (isDataLoaded && splashAnimation.isRunning())

                {

                    splashAnimation.stop();



                    // launchRunnable is read when the tap happens, by which time onCreate has
                    // assigned it.
                    handler.postDelayed(launchRunnable, 100);

                }

            }

        });



        // After 9 seconds this launches the next screen if loading has already finished; otherwise
        // the end of loading launches it. It is not posted again.
        timeoutRunnable = () -> {

            isTimedOut = true;

            if (!isDataLoaded)

                return;



            handler.post(launchRunnable);

        };



        handler.postDelayed(timeoutRunnable, 9000);



        spinnerView.setVisibility(View.VISIBLE);



        // Assigned after the timeout is posted and the tap listener set; that works because both
        // read this field only when they run.
        launchRunnable = () -> {

            Intent intent;



            if (MemberUtils.isLoggedIn(getApplicationContext()))

            {

                String imageURL = MemberUtils.getProfileImage(getApplicationContext());



                // Warms Glide's cache with the profile image so the main screen can show it
                // sooner; an empty URL skips this.
                if (!imageURL.isEmpty())

                    Glide.with(getApplicationContext()).load(imageURL).preload();



                intent = new Intent(SplashActivity.this, MainActivity.class);

            }

            else

            {

                intent = new Intent(SplashActivity.this, LoginActivity.class);

            }



            startActivity(intent);





            // Finishing removes the splash, so Back from the next screen does not return here.
            finish();

        };



        // This is posted one second after the config load completes or fails, so the spinner shows
        // for at least that long. onSuccess and onError do not post it. Past the timeout, it
        // launches the next screen once.
        dataLoadedRunnable = () -> {

            runOnUiThread(() -> spinnerView.setVisibility(View.GONE));

            // The flag is checked before it is set, so this path posts launchRunnable once.
            if (isTimedOut && !isDataLoaded)

                handler.post(launchRunnable);



            isDataLoaded = true;

        };



        APIManager.OnResponseListener listener = new APIManager.OnResponseListener()

        {

            @Override

            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error)

            {

                // A completed response waits one second before marking data loaded.
                handler.postDelayed(dataLoadedRunnable, 1000);

            }



            @Override

            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error)

            {

            }



            @Override

            public void onError(int statusCode, String message, JSONObject data, JSONObject error)

            {

            }



            @Override

            public void onFail(String message)

            {

                // A failed load is treated like a completed one, so the app still moves on.
                handler.postDelayed(dataLoadedRunnable, 1000);

            }

        };



        // load the app config; the splash marks data as loaded when it finishes or fails

        new Config(getApplicationContext(), listener);

    }



    @Override

    protected void onDestroy()

    {

        super.onDestroy();



        // Removing all three stops a pending launch or flag change after the splash is gone, for
        // example when the user leaves during loading.
        handler.removeCallbacks(launchRunnable);

        handler.removeCallbacks(dataLoadedRunnable);

        handler.removeCallbacks(timeoutRunnable);

    }

}

/*
 * Shows and edits the signed-in member's profile. The name and email fields are filled from stored
 * preferences, and the picture can be replaced by a camera shot or a gallery pick, or deleted.
 * Buttons update the profile, resend email verification or log out. A new picture moves through a
 * permission check, a pending Runnable, an external capture or picker, a crop activity and a copy
 * into tempFileUri, then a background upload and a silent profile update. sendActivation, doLogout
 * and updateProfile return early while the shared isProcessing flag is set. Every request retries
 * itself after MemberUtils.checkLogin when the server reports an invalid session and the app-wide
 * counter allows it.
 */
package com.obronix.android.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.info.Config;
import com.obronix.android.info.EndPoints;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.FileUtils;
import com.obronix.android.utils.ImageUtils;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PermissionManager;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.UploadManager;
import com.obronix.android.utils.UriManager;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the profile image and the three buttons, and onClick
 * dispatches on the clicked view's id.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tag handed to LogUtils.e for every error and stack trace logged by this activity.
     */
    private static final String TAG = ProfileActivity.class.getCanonicalName();
    /**
     * These codes serve both as permission request codes and as activity request codes, so
     * onActivityResult routes the camera and gallery results by the same constants.
     */
    private static final int REQUEST_CODE_CAMERA = 1, REQUEST_CODE_STORAGE = 2, REQUEST_CROP = 3;
    /**
     * Holds this activity so anonymous listeners and Runnables can pass it as the context argument
     * without qualifying ProfileActivity.this.
     */
    private AppCompatActivity mActivity;
    private APIManager mAPIManager;
    private EndPoints mEndPoints;
    /**
     * Opened in onCreate and closed in onDestroy, so it is usable for the whole visible lifetime
     * of the activity.
     */
    private DatabaseOpenHelper mDB;
    private View rootLayout;
    /**
     * The first name, last name and email fields are filled in initProfile and read back by
     * updateProfile when it is not silent.
     */
    private EditTextPlus firstNameText, lastNameText, emailText, amountText;
    /**
     * Each button gets saveInitialState in onCreate, before any of the startAnimation and
     * revertAnimation calls made around requests.
     */
    private CircularProgressButtonPlus updateButton, verifyEmailButton, logoutButton;
    /**
     * Holds the image-choice dialog so that its item listener can dismiss it after acting; the
     * logout branch builds its own local dialog under the same name instead.
     */
    private AlertDialog alertDialog;
    private RoundedImageView profileImage;
    /**
     * Absolute path of the working image file. The camera writes to it, a gallery pick is copied
     * onto it, and the cropped result is copied back over it, so display and upload only ever read
     * this one path.
     */
    private String tempFileUri;
    /**
     * The action waiting on a permission. The image-choice dialog sets it, and it runs at once
     * when the permission is already held, or later from onRequestPermissionsResult. Only the most
     * recent choice is kept.
     */
    private Runnable onPermissionGrantedRunnable;
    /**
     * The two grant flags are checked inside the pending Runnables and are only ever set to true
     * in this class. hadProfileImage lets the error path of updateProfile decide whether to
     * restore the stored image name or clear it.
     */
    private boolean isProcessing = false, hadProfileImage = false, isCameraGranted = false, isStorageGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        mActivity = ProfileActivity.this;
        mDB = new DatabaseOpenHelper(mActivity);
        mEndPoints = new EndPoints(mActivity);
        mAPIManager = new APIManager(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is run through WidgetManager.textWithFont with the bold font resource before
        // it is set.
        getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.profile), getString(R.string.font_bold)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //To show Toolbar Title (Marquee)
        try {
            // Reflection reads the Toolbar's private title TextView. If the field is absent or
            // inaccessible, the exception is logged and the title simply stays without marquee
            // scrolling.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView toolbarTitle = (TextView) titleField.get(toolbar);
            toolbarTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            toolbarTitle.setFocusable(true);
            toolbarTitle.setFocusableInTouchMode(true);
            // A marquee only scrolls on a focused, selected, single-line TextView, so these calls
            // together turn it on; a repeat limit of -1 makes it scroll indefinitely.
            toolbarTitle.requestFocus();
            toolbarTitle.setSingleLine(true);
            toolbarTitle.setSelected(true);
            toolbarTitle.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

        rootLayout = findViewById(R.id.root_layout);
        // For a member id of 42, the path becomes Config.TEMP_URI followed by "42.jpg", and the
        // crop output goes to that path plus ".cropped".
        tempFileUri = Config.TEMP_URI + MemberUtils.getId(mActivity) + ".jpg";
        profileImage = findViewById(R.id.profile_image);
        profileImage.setOnClickListener(this);
        firstNameText = findViewById(R.id.first_name);
        lastNameText = findViewById(R.id.last_name);
        emailText = findViewById(R.id.email);
        amountText = findViewById(R.id.amount);
        updateButton = findViewById(R.id.update);
        updateButton.saveInitialState();
        verifyEmailButton = findViewById(R.id.verify_email);
        verifyEmailButton.saveInitialState();
        logoutButton = findViewById(R.id.logout);
        logoutButton.saveInitialState();
        updateButton.setOnClickListener(this);
        verifyEmailButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // Runs last, because it writes into the views that were looked up above.
        initProfile();
    }

    /**
     * Loads the picture only when MemberUtils returns a non-empty image and records that in
     * hadProfileImage, then copies the stored names and email into the fields and decides whether
     * to show the verify button.
     */
    private void initProfile() {
        String image;
        // The assignment inside the condition both stores the image reference and tests it, so
        // Glide receives the same value that was checked.
        if (!(image = MemberUtils.getProfileImage(mActivity)).isEmpty()) {
            hadProfileImage = true;
            // Glide is bound to the application context. The default drawable shows while loading
            // and on failure, and the load gives up after 30000 ms.
            Glide.with(mActivity.getApplicationContext()).load(image).
                    apply(new RequestOptions().placeholder(R.drawable.profile_image).error(R.drawable.profile_image).
                            timeout(30000)).into(profileImage);
        }

        firstNameText.setText(PreferencesManager.getString(mActivity, "first_name", ""));
        lastNameText.setText(PreferencesManager.getString(mActivity, "last_name", ""));
        emailText.setText(PreferencesManager.getString(mActivity, "email", ""));

        if (!PreferencesManager.getString(mActivity, "email", "").isEmpty() && !PreferencesManager.getString(mActivity, "email_status", "not-verified").equals("verified"))
            verifyEmailButton.setVisibility(View.VISIBLE);
        else
            verifyEmailButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow just closes this screen; returning true tells the framework the
        // navigation was handled.
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_image: {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Labels and icons are parallel arrays, and the dialog's which index maps 0 to
                // camera, 1 to gallery and 2 to delete.
                String[] items = new String[]{getString(R.string.take_picture), getString(R.string.browse_gallery), getString(R.string.delete)};
                int[] images = new int[]{R.drawable.ic_camera, R.drawable.ic_image_v, R.drawable.ic_trash_alt};

                // With no stored profile_image, both arrays shrink to two entries, so the delete
                // row is not offered and which can only be 0 or 1.
                if (PreferencesManager.getString(mActivity, "profile_image", "").isEmpty()) {
                    items = new String[]{getString(R.string.take_picture), getString(R.string.browse_gallery)};
                    images = new int[]{R.drawable.ic_camera, R.drawable.ic_image_v};
                }
                builder.setAdapter(CustomFunctions.alertDialogAdapterWithIcons(mActivity, items, images), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // The Runnable is stored before the permission check, so the
                                // immediate path and the later grant callback both run the same
                                // launch code.
                                onPermissionGrantedRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Returns without launching unless one of the two grant
                                        // paths has set the flag first.
                                        if (!isCameraGranted) return;
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Because EXTRA_OUTPUT is given, the capture lands in
                                        // tempFileUri through a content Uri from UriManager.
                                        // onActivityResult therefore reads that file rather than
                                        // the result Intent.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, UriManager.getUriFromFile(mActivity, tempFileUri));
                                        // REQUEST_CODE_CAMERA sends the capture result to doCrop
                                        // in onActivityResult.
                                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                                    }
                                };
                                String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
                                // The request code passed here decides which grant flag
                                // onRequestPermissionsResult sets before it runs the pending
                                // Runnable.
                                if (!PermissionManager.hasPermissions(mActivity, PERMISSIONS))
                                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS, REQUEST_CODE_CAMERA);
                                else {
                                    isCameraGranted = true;
                                    onPermissionGrantedRunnable.run();
                                }
                                // The dialog is dismissed whether the launch happened now or waits
                                // on the permission prompt.
                                alertDialog.dismiss();
                            }
                            break;
                            case 1: {
                                onPermissionGrantedRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isStorageGranted) return;
                                        // The chooser offers GET_CONTENT targets and, through
                                        // EXTRA_INITIAL_INTENTS, the ACTION_PICK gallery
                                        // activities, all limited to image types.
                                        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        getContentIntent.setType("image/*");
                                        Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
                                        pickImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.profile_image));
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickImageIntent});
                                        // REQUEST_CODE_STORAGE makes onActivityResult copy the
                                        // picked file into tempFileUri before cropping.
                                        startActivityForResult(chooserIntent, REQUEST_CODE_STORAGE);
                                    }
                                };
                                String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
                                // REQUEST_CODE_STORAGE makes the grant callback set
                                // isStorageGranted and then run the gallery Runnable.
                                if (!PermissionManager.hasPermissions(mActivity, PERMISSIONS))
                                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS, REQUEST_CODE_STORAGE);
                                else {
                                    isStorageGranted = true;
                                    onPermissionGrantedRunnable.run();
                                }
                                alertDialog.dismiss();
                            }
                            break;
                            case 2: {
                                // Clearing the stored name and showing the default drawable comes
                                // first, so the silent update sends an empty profile_image.
                                PreferencesManager.putString(mActivity, "profile_image", "");
                                profileImage.setImageResource(R.drawable.profile_image);
                                // Silent mode sends only profile_image, username and
                                // mobile_number, so unsaved edits in the name and email fields are
                                // not submitted.
                                updateProfile(true);
                                alertDialog.dismiss();
                            }
                            break;
                        }
                    }
                });
                // Created only after the adapter is set, so the field the item listener dismisses
                // already points at this dialog.
                alertDialog = builder.create();
                alertDialog.setTitle(getString(R.string.profile_image));
                CustomFunctions.customAlertDialog(mActivity, alertDialog);
                alertDialog.show();
                CustomFunctions.customAlertDialog(mActivity, alertDialog);
            }
            break;
            case R.id.update: {
                // A manual update is not silent, so it also sends the current first name, last
                // name and email fields.
                updateProfile(false);
            }
            break;
            case R.id.verify_email: {
                sendActivation();
            }
            break;
            case R.id.logout: {
                // A confirmation step: Yes runs doLogout, while Cancel has an empty listener and
                // relies on the button's default dismissal.
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle(getString(R.string.logout));
                alertDialog.setMessage(getString(R.string.msg_logout));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        doLogout();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                });
                CustomFunctions.customAlertDialog(mActivity, alertDialog);
                alertDialog.show();
                CustomFunctions.customAlertDialog(mActivity, alertDialog);
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isCameraGranted = true;
                    if (onPermissionGrantedRunnable != null) onPermissionGrantedRunnable.run();
                }
            }
            break;
            case REQUEST_CODE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isStorageGranted = true;
                    if (onPermissionGrantedRunnable != null) onPermissionGrantedRunnable.run();
                }
            }
            break;
        }
    }

    /**
     * Sends a GET to the send-activation endpoint for this member with the channel argument
     * "email". Success shows the server's message, onComplete clears isProcessing and stops the
     * button animation, and onError may refresh the session and repeat the call.
     */
    private void sendActivation() {
        DeviceManager.hideKeyboard(mActivity);
        if (isProcessing) return;
        isProcessing = true;
        verifyEmailButton.startAnimation();
        // Appending "" turns the numeric member id into the String the endpoint builder takes.
        mAPIManager.getRequest(mEndPoints.sendActivation(MemberUtils.getId(mActivity) + "", "email"), new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                CustomFunctions.successSnackBar(mActivity, rootLayout, message).show();
            }

            @Override
            public void onFail(String message) {
                // A transport failure clears the busy flag itself and shows a generic message,
                // logging the real one.
                isProcessing = false;
                verifyEmailButton.revertAnimation();
                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                isProcessing = false;
                verifyEmailButton.revertAnimation();
            }

            @Override
            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                try {
                    // The retry happens only when the error message is exactly "Invalid Session"
                    // and the shared counter is below 3. This class only increments it, so a
                    // counter at 2 allows one more retry, and at 3 the plain error snackbar is
                    // shown instead.
                    if (error.has("message") && error.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        ++MyApplication.INVALID_SESSION_ERRORS;
                        MemberUtils.checkLogin(mActivity, new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                                // A successful re-login repeats the whole request from the start,
                                // including its isProcessing check.
                                sendActivation();
                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                            }
                        });
                    } else
                        CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                } catch (Exception e) {
                    // Catches JSONException from getString and, if error is null, the
                    // NullPointerException from error.has; both are only logged.
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Posts a logout for this member with the stored fcm_token, or an empty string when none is
     * stored. On success it marks the member logged out and, after a delay, restarts at
     * SplashActivity.
     */
    private void doLogout() {
        DeviceManager.hideKeyboard(mActivity);
        if (isProcessing)
            return;
        logoutButton.startAnimation();
        isProcessing = true;

        // The double-brace form creates an anonymous HashMap subclass whose instance initializer
        // fills the request parameters.
        mAPIManager.postRequest(mEndPoints.doLogout(MemberUtils.getId(ProfileActivity.this) + ""), new HashMap<String, String>() {{
            put("fcm_token", PreferencesManager.getString(mActivity, "fcm_token", ""));
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                // Success sets logged_in to false in preferences and keeps the button busy and
                // animating while the exit is pending.
                isProcessing = true;
                logoutButton.startAnimation();
                CustomFunctions.successSnackBar(mActivity, rootLayout, getString(R.string.youve_logged_out)).show();
                PreferencesManager.putBoolean(mActivity, "logged_in", false);
                // After 2000 ms, MainActivity is finished if its static instance is set,
                // SplashActivity is started and this activity closes, so the success snackbar
                // stays visible for two seconds first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.mInstance != null) MainActivity.mInstance.finish();
                        startActivity(new Intent(mActivity, SplashActivity.class));
                        finish();
                    }
                }, 2_000);
            }

            @Override
            public void onFail(String message) {
                isProcessing = false;
                logoutButton.revertAnimation();
                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                isProcessing = false;
                logoutButton.revertAnimation();
            }

            @Override
            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                try {
                    // Same invalid-session rule as sendActivation, except that a successful
                    // re-login calls doLogout again.
                    if (error.has("message") && error.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        ++MyApplication.INVALID_SESSION_ERRORS;
                        MemberUtils.checkLogin(mActivity, new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                                doLogout();
                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                            }
                        });
                    } else
                        CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Posts the profile for this member and, on success, overwrites every stored member preference
     * from the reply's "member" object and reloads the picture. On error it restores the picture
     * according to hadProfileImage.
     */
    private void updateProfile(final boolean isSilent) {
        DeviceManager.hideKeyboard(mActivity);
        // The fields are read before the busy check and kept final so the anonymous map
        // initializer below can capture them.
        final String first_name = firstNameText.getText().toString(), last_name = lastNameText.getText().toString(), email = emailText.getText().toString();
        if (isProcessing)
            return;
        isProcessing = true;
        updateButton.startAnimation();

        mAPIManager.postRequest(mEndPoints.updateProfile(MemberUtils.getId(ProfileActivity.this) + ""), new HashMap<String, String>() {{
            put("profile_image", PreferencesManager.getString(mActivity, "profile_image", ""));
            put("username", PreferencesManager.getString(mActivity, "username", ""));
            put("mobile_number", PreferencesManager.getString(mActivity, "mobile_number", ""));
            // When isSilent is true (after a delete or an upload), the name and email keys are
            // omitted from the request entirely.
            if (!isSilent) {
                put("first_name", first_name);
                put("last_name", last_name);
                put("email", email);
            }
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                try {
                    CustomFunctions.successSnackBar(mActivity, rootLayout, getString(R.string.profile_updated)).show();
                    // Each getString, getLong or getInt throws JSONException when its key is
                    // missing. The catch below then logs it, keeping the preferences already
                    // written and skipping the rest.
                    data = data.getJSONObject("member");
                    PreferencesManager.putBoolean(mActivity, "logged_in", true);
                    PreferencesManager.putString(mActivity, "session_id", data.getString("session_id"));
                    PreferencesManager.putLong(mActivity, "id", data.getLong("id"));
                    PreferencesManager.putString(mActivity, "username", data.getString("username"));
                    PreferencesManager.putString(mActivity, "role", data.getString("role"));
                    PreferencesManager.putString(mActivity, "email", data.getString("email"));
                    PreferencesManager.putString(mActivity, "email_status", data.getString("email_status"));
                    PreferencesManager.putString(mActivity, "first_name", data.getString("first_name"));
                    PreferencesManager.putString(mActivity, "last_name", data.getString("last_name"));
                    PreferencesManager.putString(mActivity, "mobile_number", data.getString("mobile_number"));
                    PreferencesManager.putString(mActivity, "mobile_number_status", data.getString("mobile_number_status"));
                    // A "0" is prefixed so that an empty balance parses as zero: "" becomes "0"
                    // and parses to 0, while "250" becomes "0250" and parses to 250.
                    PreferencesManager.putLong(mActivity, "balance", Long.parseLong("0" + data.getString("balance")));
                    PreferencesManager.putInt(mActivity, "updated_at", data.getInt("updated_at"));
                    PreferencesManager.putString(mActivity, "addresses", data.getString("addresses"));

                    String image;
                    // Reset first, then recomputed from the profile_image just stored, so it
                    // reflects the server's current answer.
                    hadProfileImage = false;
                    if (!(image = MemberUtils.getProfileImage(mActivity)).isEmpty()) {
                        hadProfileImage = true;
                        Glide.with(mActivity.getApplicationContext()).load(image).
                                apply(new RequestOptions().placeholder(R.drawable.profile_image).error(R.drawable.profile_image).
                                        timeout(30000)).into(profileImage);
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String message) {
                isProcessing = false;
                updateButton.revertAnimation();
                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, message);
            }

            @Override
            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                isProcessing = false;
                updateButton.revertAnimation();
            }

            @Override
            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                try {
                    // Same invalid-session rule as the other requests, retrying with the same
                    // isSilent value after a successful re-login.
                    if (error.has("message") && error.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        ++MyApplication.INVALID_SESSION_ERRORS;
                        MemberUtils.checkLogin(mActivity, new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                                updateProfile(isSilent);
                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                            }
                        });
                    } else
                        CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();

                    // Runs on every error, even when a retry was just scheduled. If a picture
                    // existed, the stored name is restored as id plus ".jpg", for example "42.jpg"
                    // for id 42, and reloaded; otherwise the name is cleared and the default
                    // drawable shown.
                    if (hadProfileImage) {
                        PreferencesManager.putString(mActivity, "profile_image", MemberUtils.getId(mActivity) + ".jpg");
                        String image;
                        if (!(image = MemberUtils.getProfileImage(mActivity)).isEmpty()) {
                            Glide.with(mActivity.getApplicationContext()).load(image).
                                    apply(new RequestOptions().placeholder(R.drawable.profile_image).error(R.drawable.profile_image).
                                            timeout(30000)).into(profileImage);
                        } else
                            profileImage.setImageResource(R.drawable.profile_image);
                    } else {
                        profileImage.setImageResource(R.drawable.profile_image);
                        PreferencesManager.putString(mActivity, "profile_image", "");
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Builds content Uris for tempFileUri and its ".cropped" twin and launches the CROP action for
     * a square crop with read and write access granted. If any step throws, the catch uses the
     * uncropped file directly: it stores the name, shows the image and starts the upload.
     */
    private void doCrop() {
        try {
            final Uri imageUri = UriManager.getUriFromFile(mActivity, tempFileUri);
            final Uri croppedImageUri = UriManager.getUriFromFile(mActivity, tempFileUri + ".cropped");
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(imageUri, "image/*");
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);
            // Lists every activity that can handle the crop Intent, so each one gets Uri access
            // below; an empty list skips the grants and leaves startActivityForResult to fail into
            // the catch.
            final List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                if (packageName != null && imageUri != null)
                    grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (packageName != null && croppedImageUri != null)
                    grantUriPermission(packageName, croppedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            cropIntent.putExtra("crop", "true");
            // Equal aspectX and aspectY request a square crop box.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // REQUEST_CROP sends the cropped result to the branch of onActivityResult that copies
            // it back over tempFileUri.
            startActivityForResult(cropIntent, REQUEST_CROP);
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
            PreferencesManager.putString(mActivity, "profile_image", MemberUtils.getId(mActivity) + ".jpg");
            // Disk and memory caching are disabled because every new picture reuses the same path,
            // and a cached bitmap for that path would show the previous image.
            Glide.with(mActivity.getApplicationContext()).load(new File(tempFileUri)).
                    apply(new RequestOptions().placeholder(R.drawable.profile_image).error(R.drawable.profile_image).
                            diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).
                            timeout(30000)).into(profileImage);
            uploadProfileImage();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results return here, so nothing is copied and the currently
        // displayed picture stays as it was.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            // The camera already wrote into tempFileUri, so cropping can start immediately.
            case REQUEST_CODE_CAMERA:
                doCrop();
            break;
            case REQUEST_CODE_STORAGE: {
                // The picked content Uri is resolved to a file path and copied onto tempFileUri,
                // so the crop step works from the same file as the camera path.
                FileUtils.copyFile(new File(UriManager.getPathFromURI(mActivity, data.getData())), new File(tempFileUri), true);
                doCrop();
            }
            break;
            case REQUEST_CROP: {
                // The crop activity wrote to the ".cropped" file, and copying it back keeps
                // tempFileUri the single file that is shown and uploaded.
                FileUtils.copyFile(new File(tempFileUri + ".cropped"), new File(tempFileUri), true);
                Glide.with(mActivity.getApplicationContext()).load(new File(tempFileUri)).
                        apply(new RequestOptions().placeholder(R.drawable.profile_image).error(R.drawable.profile_image).
                                diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).
                                timeout(30000)).into(profileImage);
                // The stored name is set to id plus ".jpg", matching the value the error path of
                // updateProfile restores.
                PreferencesManager.putString(mActivity, "profile_image", MemberUtils.getId(mActivity) + ".jpg");
                uploadProfileImage();
            }
            break;
        }
    }

    /**
     * Uploads the working image without first checking isProcessing. The asynchronous task marks
     * the screen busy, shrinks and uploads the file on a background thread, and clears the busy
     * state afterwards. The response listener then runs a silent profile update or handles the
     * error.
     */
    private void uploadProfileImage() {
        // The upload URL is computed once and reused for the task and the listener, so a retry
        // after re-login gets a fresh URL by calling this method again.
        final String url = mEndPoints.uploadFile("profile_images", true, String.valueOf(MemberUtils.getId(mActivity)));
        mAPIManager.asyncTask(new APIManager.AsyncTaskListener() {
            @Override
            public void onPreExecute() {
                isProcessing = true;
                updateButton.startAnimation();
            }

            @Override
            public String doInBackground() {
                // The size limit is read in kilobytes. This runs on the background thread, before
                // the upload.
                ImageUtils.reduceImageFileSize(tempFileUri, PreferencesManager.getInt(mActivity, Config.APADANA_KEY_PROFILE_IMAGE_MAX_FILE_SIZE, Config.APADANA_DEFAULT_PROFILE_IMAGE_MAX_FILE_SIZE) * 1024, 75, 10);
                try {
                    return UploadManager.uploadFile(tempFileUri, url);
                } catch (IllegalAccessException e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
                // On IllegalAccessException, this returns a JSON body with an error status and the
                // upload error text in place of the server reply.
                return "{'status':" + HttpURLConnection.HTTP_INTERNAL_ERROR + ", 'message':'" + getString(R.string.error_uploading_file) + "', data:{}, error: {}}";
            }

            @Override
            public void onPostExecute() {
                isProcessing = false;
                updateButton.revertAnimation();
            }
        }, new APIManager.OnResponseListener() {
            @Override
            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                // After a successful upload, a silent update sends the stored profile_image name
                // so the member record is refreshed with the new picture.
                updateProfile(true);
            }

            @Override
            public void onFail(String message) {
                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, message);
            }

            // Left empty because onPostExecute already clears isProcessing and stops the update
            // button animation.
            @Override
            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {

            }

            @Override
            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                try {
                    // Same invalid-session rule; a successful re-login reruns the whole upload,
                    // including the size reduction.
                    if (error.has("message") && error.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        ++MyApplication.INVALID_SESSION_ERRORS;
                        MemberUtils.checkLogin(mActivity, new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject error) {
                                uploadProfileImage();
                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject data, JSONObject error) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String message) {
                                CustomFunctions.errorSnackBar(mActivity, rootLayout, getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, message);
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject data, JSONObject error) {
                            }
                        });
                    } else
                        CustomFunctions.errorSnackBar(mActivity, rootLayout, message).show();
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }
        }, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database helper that was opened in onCreate.
        mDB.closeDB();
    }
}

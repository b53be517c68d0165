package com.obronix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Second login step: takes the code sent to the mobile number entered in LoginFragment and, on
 * success, stores the member's session and profile in preferences.
 */
public class LoginConfirmFragment extends Fragment implements View.OnClickListener {

    /*
     *
     * CONSTANTS
     * =====================================================================================
     *
     */

    /**
     * Define log tag
     */
    private static final String TAG = LoginConfirmFragment.class.getCanonicalName();

    /*
     *
     * VARIABLES
     * =====================================================================================
     *
     */

    private BroadcastReceiver receiver;
    private Context context;
    private boolean isProcessing = false;
    private DatabaseOpenHelper mDB;
    private LoginFragment.CallbackListener mListener;
    private CallBackListener mConfirmListener;
    private APIManager mAPIManager;
    private EndPoints mEndPoints;
    private EditTextPlus codeText, presenterText;
    private CircularProgressButtonPlus loginButton;
    private TextViewPlus backText, resendText;
    private Handler handler = new Handler();
    /**
     * Seconds left before resend is allowed; doResend ignores taps while this is above 0.
     */
    private int count = 30;
    /**
     * Countdown tick. Each run lowers count by one and reposts itself one second later until count
     * reaches 0. From 30, the first tick (one second after doInit) shows 29 and the last shows the
     * bare label.
     */
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            count--;
            if (count <= 0)
                resendText.setText(context.getString(R.string.resend));
            else {
                resendText.setText(context.getString(R.string.resend) + " (" + StringUtils.toPersianDigits("" + count) + ")");
                // Reposting only in this branch ends the chain on its own once count reaches 0.
                handler.postDelayed(resendRunnable, 1000);
            }
        }
    };

    /*
     *
     * FRAGMENT LIFE CYCLE METHODS
     * =====================================================================================
     *
     */

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater  The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     *                  The fragment should not add the view itself, but this can be used to generate the
     *                  LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return return View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_confirm, container, false);
        if (mDB == null) mDB = new DatabaseOpenHelper(getContext());
        mAPIManager = new APIManager(getContext());
        mEndPoints = new EndPoints(getContext());
        codeText = view.findViewById(R.id.code);
        presenterText = view.findViewById(R.id.presenter);
        loginButton = view.findViewById(R.id.login);
        loginButton.saveInitialState();
        resendText = view.findViewById(R.id.resend);
        backText = view.findViewById(R.id.back);
        loginButton.setOnClickListener(this);
        resendText.setOnClickListener(this);
        backText.setOnClickListener(this);
        // Fills in the code from a retrieved SMS and logs in existing members automatically
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is registered with this action only, so other broadcasts do not get
                // this far.
                if (intent.getAction().equals("obronix_sms_retreived")) {
                    String[] lines = intent.getStringExtra("message").split("\n");
                    if (lines.length > 0) {
                        // Only the first line of the message is read, and it must contain the
                        // marker text.
                        if (!lines[0].contains("کد شما: ")) return;
                        try {
                            // The code is the text after the first marker, up to any second one. A
                            // marker at the very end of the line gives a one-element array because
                            // split drops trailing empty strings. The index then throws, and the
                            // catch below logs it.
                            String code = lines[0].split("کد شما: ")[1];
                            if (code.isEmpty()) return;
                            codeText.setText(code);

                            // Only existing members are logged in at once. New members stay on the
                            // screen so they can fill in the presenter field before tapping login.
                            if (!mListener.isNew()) {
                                doLogin();
                            }

                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obronix_sms_retreived");
        // Registered once per view creation and unregistered in onDestroyView, so a recreated view
        // does not add a second receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Resets the screen for a new attempt. Clears both fields, shows the presenter field only for
     * new members, and restarts the 30 second resend countdown.
     */
    public void doInit() {
        codeText.setText("");
        presenterText.setText("");

        if (!mListener.isNew()) {
            ((View) (presenterText.getParent())).setVisibility(View.GONE);
        } else {
            ((View) (presenterText.getParent())).setVisibility(View.VISIBLE);
        }

        count = 30;
        // Dropping any pending tick first keeps a single countdown running. Two chains would lower
        // count twice per second.
        handler.removeCallbacks(resendRunnable);
        handler.postDelayed(resendRunnable, 1000);
    }

    /**
     * Called when fragment attached to its parent activity
     *
     * @param context the context that called onAttach method
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Context) this.context = context;
        // Each listener is set only if the host implements it. The login, resend and back actions
        // call them without a null check, so the host needs both.
        if (context instanceof LoginFragment.CallbackListener) mListener = (LoginFragment.CallbackListener) context;
        if (context instanceof LoginConfirmFragment.CallBackListener) mConfirmListener = (LoginConfirmFragment.CallBackListener) context;
    }

    /**
     * Sends the code, the optional presenter and the stored mobile number. An empty or blank code
     * shows a message and sends nothing. A tap while a request is in flight is ignored.
     */
    private void doLogin() {
        final String code = codeText.getText().toString();
        final String presenter = presenterText.getText().toString();
        boolean error = false;
        DeviceManager.hideKeyboard(mListener.getActivity());
        if (code.trim().isEmpty()) {
            error = true;
            mListener.showMessage(-1, getString(R.string.txt_enter_code));
        }

        // Validation comes before the busy check, so an empty code still shows its message while a
        // request is running.
        if (error) return;
        if (isProcessing) return;
        isProcessing = true;
        loginButton.startAnimation();
        mAPIManager.postRequest(mEndPoints.doObroNixConfirmLogin(),
                new HashMap<String, String>() {{
                    put("mobile_number", mListener.getMobileNumber());
                    put("code", code);
                    put("presenter", presenter);
                }},
                new APIManager.OnResponseListener() {
                    /**
                     * Handles Server Responses when it is successful or unsuccessful
                     *
                     * @param statusCode             Codes from Server (eg. 200, 400, 500, 502)
                     * @param message                Response from Server
                     * @param contentJSON            Content of Server's Response in JSON format
                     * @param responseMessageInJSON  Content of Server's Response in JSON format
                     */
                    @Override
                    public void onComplete(int statusCode, String message, JSONObject contentJSON, JSONObject responseMessageInJSON) {
                        // Clears the busy flag and restores the button for both success and error
                        // responses.
                        isProcessing = false;
                        loginButton.revertAnimation();
                    }

                    /**
                     * Handles Server Responses when it is successful
                     *
                     * @param statusCode             Codes from Server (eg. 200, 400, 500, 502)
                     * @param message                Response from Server
                     * @param contentJSON            Content of Server's Response in JSON format
                     * @param responseMessageInJSON  Content of Server's Response in JSON format
                     */
                    @Override
                    public void onSuccess(int statusCode, String message, JSONObject contentJSON, JSONObject responseMessageInJSON) {
                        try {
                            // Keeps the fragment marked busy, so doLogin returns early while this
                            // flag stays set.
                            isProcessing = true;
                            JSONObject memberJSON = contentJSON.getJSONObject("member");
                            PreferencesManager.putBoolean(getContext(), "logged_in", true);
                            PreferencesManager.putString(getContext(), "session_id", memberJSON.getString("session_id"));
                            // The "0" prefix turns an empty id into 0: "" becomes "0", and "42"
                            // becomes "042", which parses as 42. A negative value such as "-5"
                            // becomes "0-5", which throws.
                            PreferencesManager.putLong(getContext(), "id", Long.parseLong("0" + memberJSON.getString("id")));
                            PreferencesManager.putString(getContext(), "username", memberJSON.getString("username"));
                            PreferencesManager.putString(getContext(), "role", memberJSON.getString("role"));
                            PreferencesManager.putString(getContext(), "email", memberJSON.getString("email"));
                            PreferencesManager.putString(getContext(), "email_status", memberJSON.getString("email_status"));
                            PreferencesManager.putString(getContext(), "profile_image", memberJSON.getString("profile_image"));
                            PreferencesManager.putString(getContext(), "first_name", memberJSON.getString("first_name"));
                            PreferencesManager.putString(getContext(), "last_name", memberJSON.getString("last_name"));
                            PreferencesManager.putString(getContext(), "mobile_number", memberJSON.getString("mobile_number"));
                            PreferencesManager.putString(getContext(), "mobile_number_status", memberJSON.getString("mobile_number_status"));
                            PreferencesManager.putLong(getContext(), "balance", Long.parseLong("0" + memberJSON.getString("balance")));
                            // Any missing key or unparsable number jumps to the catch, which signs
                            // the member out again and shows an error instead of onLoginConfirmed.
                            PreferencesManager.putInt(getContext(), "updated_at", memberJSON.getInt("updated_at"));
                            PreferencesManager.putString(getContext(), "addresses", memberJSON.getString("addresses"));
                            // Resets the data timestamp and deletes all stored courses and
                            // categories, so no course data kept from before this login remains.
                            PreferencesManager.putLong(getContext(), "data_timestamp", 0);
                            mDB.deleteAllCourses();
                            mDB.deleteAllCoursesCategories();
                            mListener.onLoginConfirmed();
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                            PreferencesManager.putBoolean(getContext(), "logged_in", false);
                            isProcessing = false;
                            mListener.showMessage(-1, getString(R.string.unexpected_error));
                        }

                    }

                    /**
                     * Handles Server Responses when is unsuccessful
                     *
                     * @param statusCode             Codes from Server (eg. 200, 400, 500, 502)
                     * @param message                Response from Server
                     * @param contentJSON            Content of Server's Response in JSON format
                     * @param responseMessageInJSON  Content of Server's Response in JSON format
                     */
                    @Override
                    public void onError(int statusCode, String message, JSONObject contentJSON, JSONObject responseMessageInJSON) {
                        // Only shows the server message. The busy flag and the button are reset in
                        // onComplete.
                        mListener.showMessage(-1, message);
                    }

                    @Override
                    public void onFail(String message) {
                        // The fail path resets the flag and the button itself rather than relying
                        // on onComplete.
                        isProcessing = false;
                        loginButton.revertAnimation();
                        mListener.showMessage(-1, getString(R.string.unexpected_error));
                    }
                }
        );
    }

    private void doResend(){
        // Resend stays disabled until the countdown started in doInit has reached 0.
        if (count > 0) return;
        mConfirmListener.doSend();
    }

    /*
     *
     * INTERACTIVE METHODS
     * =====================================================================================
     *
     */

    /**
     * Called when the fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database helper opened in onCreateView.
        mDB.closeDB();
    }

    /**
     * Called when Fragment's component text or object is clicked from its parent activity
     *
     * @param v the View that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resend:
                doResend();
                break;
            case R.id.login:
                doLogin();
                break;
            case R.id.back:
                // Leaves the confirm screen so the mobile number can be changed.
                mConfirmListener.removeView();
                break;
        }
    }

    /*
     *
     * OBJECT/INTERFACE CALLBACKS
     * =====================================================================================
     *
     */

    /**
     * Fragment callbacks to its activity
     */
    public interface CallBackListener {
        /**
         * Implemented by the host activity. removeView leaves this screen, and doSend asks for a
         * new code.
         */
        void removeView();
        void doSend();
    }
}

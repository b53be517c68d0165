package com.obronix.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obronix.android.R;
import com.obronix.android.info.EndPoints;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * First login step: sends the entered mobile number and learns from the response whether the
 * member is new.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /*
     *
     * CONSTANTS
     * =====================================================================================
     *
     */

    /**
     * Define log tag
     */
    private static final String TAG = LoginFragment.class.getCanonicalName();

    /*
     *
     * VARIABLES
     * =====================================================================================
     *
     */

    private boolean isProcessing = false;
    private CallbackListener mListener;
    private APIManager mAPIManager;
    private EndPoints mEndPoints;
    private EditTextPlus mobileNumberText;
    private CircularProgressButtonPlus sendButton;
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
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mAPIManager = new APIManager(getContext());
        mEndPoints = new EndPoints(getContext());
        mobileNumberText = view.findViewById(R.id.mobile_number);
        sendButton = view.findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        ((TextViewPlus) view.findViewById(R.id.terms)).setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    /**
     * Called when fragment attached to its parent activity
     *
     * @param context the context that called onAttach method
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike LoginConfirmFragment, attaching to a host without CallbackListener fails at once
        // instead of leaving the listener null.
        if (context instanceof CallbackListener)
            mListener = (CallbackListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement Callback Listener");
    }

    /**
     * Requests a login code for the entered number. A blank number only shows a message. A call
     * while a request is in flight is ignored.
     */
    public void doSend() {
        DeviceManager.hideKeyboard(mListener.getActivity());
        final String mobileNumber = mobileNumberText.getText().toString();
        if (mobileNumber.trim().isEmpty()) {
            mListener.showMessage(-1, getString(R.string.txt_enter_phone));
            return;
        }

        // Validation comes before the busy check, so a blank number is reported even during a
        // request.
        if (isProcessing) return;
        isProcessing = true;
        sendButton.startAnimation();
        // Stored on the host before the request, because the confirm step reads it back through
        // getMobileNumber. The number is sent as typed, without trimming.
        mListener.setMobileNumber(mobileNumber);
        mAPIManager.postRequest(mEndPoints.doObroNixLogin(),
                new HashMap<String, String>() {{
                    put("mobile_number", mobileNumber);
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
                        sendButton.revertAnimation();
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
                            // The success message is shown before the response is parsed. It still
                            // appears if "new" is missing and onLoginCompleted is skipped.
                            mListener.showMessage(1, message);
                            // This flag decides whether the confirm screen shows the presenter
                            // field and whether an SMS code logs in automatically.
                            mListener.setNew(contentJSON.getBoolean("new"));
                            mListener.onLoginCompleted();
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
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
                        // Only shows the server message. The flag and the button are reset in
                        // onComplete.
                        mListener.showMessage(-1, message);
                    }

                    @Override
                    public void onFail(String message) {
                        // The fail path resets the flag and the button itself rather than relying
                        // on onComplete.
                        isProcessing = false;
                        sendButton.revertAnimation();
                        mListener.showMessage(-1, getString(R.string.unexpected_error));
                    }
                }
        );
    }

    /*
     *
     * INTERACTIVE METHODS
     * =====================================================================================
     *
     */

    /**
     * Called when Fragment's component text or object is clicked from its parent activity
     *
     * @param v the View that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                doSend();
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
    public interface CallbackListener {
        /**
         * Callers pass -1 for error messages and 1 for the success message.
         */
        void showMessage(int type, String msg);
        Activity getActivity();
        void setMobileNumber(String mobileNumber);
        String getMobileNumber();
        void setNew(boolean isNew);
        boolean isNew();
        void onLoginCompleted();
        void onLoginConfirmed();
    }
}

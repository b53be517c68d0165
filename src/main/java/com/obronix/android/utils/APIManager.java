/*
 * Sends HTTP requests through Volley and hands every JSON reply to processResponse, which turns it
 * into listener callbacks. The GET and POST helpers fill in defaults and call sendRequest, which
 * puts a StringRequest on the application-wide queue. A successful reply goes to processResponse,
 * and a network error goes to onFail. asyncTask gives the same handling to a reply that caller
 * code produces on a background thread, while generateHash separately appends a hash parameter to
 * a URL.
 */
package com.obronix.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obronix.android.MyApplication;
import com.obronix.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {

    /**
     * Used inside the callbacks for resource strings and the online check, and in postRequest for
     * the session id.
     */
    private Context mContext;

    private static final String TAG = APIManager.class.getCanonicalName();

    public APIManager(Context context) {
        mContext = context;
    }

    //Hash to secure API calls
    public static String generateHash(String url) {
        final String secret_key = "YOUR_HASH_SECRET";
        StringBuilder urlBuilder = new StringBuilder(url);
        String urlBase = url;
        if (urlBase.toCharArray()[0] == '/')
            urlBase = urlBase.substring(1);

        // An existing query string means the hash joins it with & rather than starting one with ?.
        if (!urlBase.contains("?")) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }
        urlBuilder.append("hash=").append(Encryption.MD5(urlBase + secret_key));
        return urlBuilder.toString();
    }

    /**
     * Returns as soon as the request is queued; the callbacks run later, when Volley delivers the
     * reply or the error.
     */
    private void sendRequest(final int requestMethod, String url, final Map<String, String> params, final Map<String, String> headers, final OnResponseListener onResponseListener, String tag) {
        //Send a request
        StringRequest stringRequest = new StringRequest(requestMethod,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        processResponse(response, onResponseListener, url);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(1, TAG, Log.getStackTraceString(error));

                // The connectivity message replaces the generic one only if the device is offline
                // when the error arrives, not when the request was sent.
                String errorText = mContext.getString(R.string.error_processing_response);
                if (!NetworkUtils.isOnline(mContext)) {
                    errorText = mContext.getString(R.string.connect_to_internet);
                }
                if (onResponseListener != null) {
                    onResponseListener.onFail(errorText);
                }
            }
        }) {
            // Supplies the form fields Volley encodes into the request body; the GET helpers pass
            // an empty map.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            //passing some request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        //Add the request to the queue
        MyApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }


    /**
     * The reply must be a JSON object with an integer status, a string message and objects data
     * and error. Malformed text or a missing or mistyped key throws before any listener call, so
     * only onFail runs, with the exception's message.
     */
    public void processResponse(String response, OnResponseListener onResponseListener, String requestedUrl) {
        try {
            LogUtils.e(3, TAG, "response of " + "(" + requestedUrl + ")" + ": " + StringUtils.decodeUnicode(response));

            //creating json object
            JSONObject jsonObject = new JSONObject(response);

            int status = jsonObject.getInt("status");

            String message = jsonObject.getString("message");

            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject error = jsonObject.getJSONObject("error");

            if (onResponseListener != null) {
                onResponseListener.onComplete(status, message, data, error);
                // Only the first digit of status decides: 200 or 204 go to onSuccess, 404 or 500
                // go to onError, and a negative status starts with '-' and counts as an error.
                // onComplete has already run in each case.
                if (String.valueOf(status).toCharArray()[0] == '2') {
                    // A successful reply resets the app-wide invalid-session counter.
                    MyApplication.INVALID_SESSION_ERRORS = 0;
                    onResponseListener.onSuccess(status, message, data, error);
                } else {
                    onResponseListener.onError(status, message, data, error);
                }
            }
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));

            if (onResponseListener != null) {
                onResponseListener.onFail(e.getMessage());
            }
        }
    }

    public void getRequest(String url, OnResponseListener onResponseListener, String tag) {
        sendRequest(Request.Method.GET, url, new HashMap<String, String>(), new HashMap<String, String>(), onResponseListener, tag);
    }

    public void getRequest(String url, OnResponseListener onResponseListener) {
        getRequest(url, onResponseListener, "default");
    }

    public void postRequest(String url, Map<String, String> params, final Map<String, String> headers, OnResponseListener onResponseListener, String tag) {
        // Writes session_id into the caller's own map, so that map must be mutable and still holds
        // the entry after the call.
        params.put("session_id", MemberUtils.getSessionId(mContext) + "");
        sendRequest(Request.Method.POST, url, params, headers, onResponseListener, tag);
    }

    /**
     * These overloads use the "default" tag and, where headers are omitted, an empty header map.
     */
    public void postRequest(String url, Map<String, String> params, OnResponseListener onResponseListener) {
        postRequest(url, params, new HashMap<String, String>(), onResponseListener, "default");
    }

    public void postRequest(String url, Map<String, String> params, Map<String, String> headers, OnResponseListener onResponseListener) {
        postRequest(url, params, headers, onResponseListener, "default");
    }

    /**
     * Returns a task that has not been started, so the caller must execute it, and any arguments
     * passed to execute are ignored. The listener's doInBackground runs off the main thread, and
     * its result goes to processResponse after onPostExecute.
     */
    public AsyncTask<String, String, String> asyncTask(final AsyncTaskListener asyncTaskListener, final OnResponseListener onResponseListener, String url) {
        return new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                if (asyncTaskListener != null) {
                    asyncTaskListener.onPreExecute();
                }
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                if (asyncTaskListener != null) {
                    return asyncTaskListener.doInBackground();
                } else {
                    // Without a listener the body is empty, which fails JSON parsing and so
                    // reaches onFail.
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                if (asyncTaskListener != null) {
                    asyncTaskListener.onPostExecute();
                }

                processResponse(response, onResponseListener, url);

            }
        };
    }

    /**
     * doInBackground runs on a worker thread and must return the raw JSON reply, while the other
     * two methods run on the main thread before and after it.
     */
    public interface AsyncTaskListener {

        void onPreExecute();

        String doInBackground();

        void onPostExecute();

    }

    /**
     * A reply yields either onFail alone, or onComplete followed by onSuccess or onError, with
     * onFail after those only if one of them throws.
     */
    public interface OnResponseListener {
        void onFail(String message);

        void onComplete(int status, String message, JSONObject data, JSONObject errors);

        void onSuccess(int status, String message, JSONObject data, JSONObject errors);

        void onError(int status, String message, JSONObject data, JSONObject errors);
    }

    public interface OnEmitSentListener {
        void onComplete();

        void onFail(String message);
    }

    public interface OnEmitReceivedListener {

        /**
         * Declared to throw JSONException so that implementations can read fields from data
         * without catching it themselves.
         */
        void onComplete(JSONObject data) throws JSONException;

        void onFail(String message);

    }

}

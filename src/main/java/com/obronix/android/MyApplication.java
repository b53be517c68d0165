/*
 * Keeps process-wide state and shared networking for the app. onCreate stores the singleton,
 * creates the ExoPlayer media cache once, and wraps the default HTTPS hostname check.
 * getRequestQueue builds one Volley queue lazily. Each addToRequestQueue call sets a 60-second,
 * no-retry policy and a tag, then queues the request. cancelPendingRequests later uses that tag to
 * drop requests.
 */
package com.obronix.android;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.obronix.android.model.CartItem;
import com.obronix.android.utils.ClientSSLSocketFactory;
import com.obronix.android.utils.DownloadUtils;
import com.obronix.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class MyApplication extends MultiDexApplication {

    public static final String TAG = MyApplication.class.getCanonicalName();

    /**
     * Static, so each cart list survives across activities for the life of the process, keyed by a
     * Long.
     */
    public static HashMap<Long, ArrayList<CartItem>> cart = new HashMap<>();
    public static HashMap<String, DownloadUtils.DownloadTask> downloadTasks = new HashMap<>();

    public static int INVALID_SESSION_ERRORS = 0;

    // Declare a RequestQueue
    private RequestQueue mRequestQueue;
    /**
     * Set in onCreate, so getInstance returns null if called before the Application is created.
     */
    private static MyApplication mInstance;
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public static SimpleCache simpleCache;

    /**
     * Reads and writes the same static simpleCache field that onCreate fills; it holds no state of
     * its own.
     */
    public static final class Companion {

        public final SimpleCache getSimpleCache() {
            return MyApplication.simpleCache;
        }

        public final void setSimpleCache(SimpleCache simpleCache) {
            MyApplication.simpleCache = simpleCache;
        }

        private Companion() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // 90 * 1024 * 1024 = 94,371,840 bytes; past that, the least recently used cached media is
        // evicted.
        LeastRecentlyUsedCacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(90 * 1024 * 1024);
        ExoDatabaseProvider exoDatabaseProvider = new ExoDatabaseProvider(this);
        // ExoPlayer's SimpleCache allows only one instance per cache directory, so an existing
        // instance is kept rather than replaced.
        if (MyApplication.simpleCache == null) {
            MyApplication.simpleCache = new SimpleCache(this.getCacheDir(), cacheEvictor, exoDatabaseProvider);
        }

        List<String> trustedHosts = Arrays.asList("firebaseinstallations.googleapis.com", "app-vendor.example", "firebase-settings.crashlytics.com", "crashlyticsreports-pa.googleapis.com");
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Narrows the platform check rather than replacing it: a host passes only if the session
        // is still valid and the previous default verifier also accepts it.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return session.isValid() && defaultVerifier.verify(hostname, session);
            }
        });
    }

    /**
     * Created on first use with a HurlStack that uses the custom SSL socket factory. The method is
     * not synchronized.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(null, ClientSSLSocketFactory.getSocketFactory()));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // 60000 ms timeout and 0 retries, so a slow request fails once instead of being sent
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // set the default tag if tag is empty
        if(tag.isEmpty()){
            tag = TAG;
        }
        request.setTag(tag);
        getRequestQueue().add(request);

        // Any method other than POST is logged as "GET".
        LogUtils.e(3, tag, ((request.getMethod() == Request.Method.POST) ? "POST" : "GET") + " request: " + request.getUrl());
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }

    /**
     * Does nothing if no request was ever queued, because the queue is still unbuilt.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can load on platforms
        // without native multidex.
        MultiDex.install(this);
    }

}

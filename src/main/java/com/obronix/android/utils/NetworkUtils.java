/*
 * Checks connectivity in two ways. isOnline asks ConnectivityManager whether an active network is
 * connected or connecting, and isConnected tries a TCP connection to a host and port within a
 * timeout.
 */
package com.obronix.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getCanonicalName();

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static boolean isConnected(String ip, int port, int connectTimeoutMS) {
        // This allows every operation on the calling thread, so the blocking connect is not
        // rejected on the main thread, and the change remains after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), connectTimeoutMS);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

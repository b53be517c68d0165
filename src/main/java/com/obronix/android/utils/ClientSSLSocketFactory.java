package com.obronix.android.utils;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.obronix.android.MyApplication;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory backed by a shared TLS context
 *
 */
public class ClientSSLSocketFactory extends SSLCertificateSocketFactory {

	private static SSLContext sslContext;

	public ClientSSLSocketFactory(int handshakeTimeoutMillis) {
		super(handshakeTimeoutMillis);
	}

	/**
	 * Initializes the shared TLS context and returns a default socket factory with a session cache
	 */
	public static SSLSocketFactory getSocketFactory() {
		SSLSocketFactory socketFactory = null;
		try {
			// Each call replaces the shared context that both createSocket overrides use, so this
			// must run before any socket is created.
			sslContext = SSLContext.getInstance("TLS");
			// default trust managers verify the server certificate chain
			sslContext.init(null, null, null);

			// The handshake timeout is 10 * 1000 = 10,000 ms, and the session cache lets TLS
			// sessions be resumed.
			socketFactory = ClientSSLSocketFactory.getDefault(10 * 1000, new SSLSessionCache(MyApplication.getInstance()));
		} catch (Exception e) {
		}
		// Null when context setup fails.
		return socketFactory;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)	throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}

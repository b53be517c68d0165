// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory (not the library itself): a data
// source factory that keeps the user agent it is given; it opens no connection.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }
}

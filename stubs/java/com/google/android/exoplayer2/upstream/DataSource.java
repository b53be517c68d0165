// Stand-in for ExoPlayer 2's DataSource (not the library itself): only the types the app names.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}

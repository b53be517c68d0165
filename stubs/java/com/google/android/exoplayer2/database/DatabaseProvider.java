// Stand-in for ExoPlayer 2's DatabaseProvider interface (not the library itself): the type a
// cache keeps its index with.
package com.google.android.exoplayer2.database;

public interface DatabaseProvider {
}

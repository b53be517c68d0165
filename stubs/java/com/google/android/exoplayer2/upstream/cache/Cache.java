// Stand-in for ExoPlayer 2's Cache interface (not the library itself): the media cache type.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}

// Stand-in for ExoPlayer 2's LeastRecentlyUsedCacheEvictor (not the library itself): keeps the
// byte limit it is given; the stand-in cache stores nothing, so nothing is evicted.
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }
}

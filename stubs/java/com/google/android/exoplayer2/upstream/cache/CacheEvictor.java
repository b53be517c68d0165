// Stand-in for ExoPlayer 2's CacheEvictor interface (not the library itself): the eviction
// policy type a cache is built with.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}

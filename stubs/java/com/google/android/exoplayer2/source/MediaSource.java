// Stand-in for ExoPlayer 2's MediaSource interface (not the library itself): the type a player
// is prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}

// Stand-in for ExoPlayer 2's ExoPlaybackException (not the library itself): the error type
// handed to Player.EventListener.onPlayerError.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}

// Stand-in for ExoPlayer 2's Player interface (not the library itself): the player type and its
// listener, whose callbacks do nothing unless overridden.
package com.google.android.exoplayer2;

public interface Player {

    interface EventListener {

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}

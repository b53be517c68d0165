// Stand-in for ExoPlayer 2's SimpleExoPlayer (not the library itself): a player that renders
// nothing. It accepts a media source and reports state: once prepared, it tells its listeners on
// its looper that loading has finished and reports a fixed duration of 8000 ms.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final long DURATION_MS = 8000;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean released;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        if (!released) {
            listeners.add(listener);
        }
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        this.mediaSource = mediaSource;
        prepared = true;
        // Posted, as a real player reports from its looper, so listeners added right after
        // prepare hear it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onLoadingChanged(false);
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        // Nothing plays, so there is no position to move.
    }

    public long getDuration() {
        return prepared ? DURATION_MS : TIME_UNSET;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
    }

    public void release() {
        stop();
        listeners.clear();
        mediaSource = null;
        released = true;
    }
}

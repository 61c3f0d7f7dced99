// Stand-in for the YouTube Android Player API, which no registry serves. No YouTube app plays
// anything here: initialize answers on the main thread, as the player service would, with a
// failure for an empty developer key and otherwise a player that keeps what it was told to do.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /**
     * Accepts any Context, where the real view throws unless its context is a YouTubeBaseActivity.
     */
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                }
            }
        });
    }

    private static class Player implements YouTubePlayer {
        private String videoId;
        private boolean playing;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = true;
            Log.i("YouTubePlayer", "loadVideo " + videoId);
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void pause() {
            playing = false;
            Log.i("YouTubePlayer", "pause " + videoId);
        }

        @Override
        public void release() {
            // Later calls still work here, where a released real player throws
            // IllegalStateException.
            playing = false;
            Log.i("YouTubePlayer", "release " + videoId);
        }

        /** Nothing plays full screen here, so the listener is never called. */
        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
        }
    }
}

// Stand-in for the YouTube Android Player API's YouTubePlayerView (not served by Maven Central): only the members
// Studyii calls. It plays nothing: initialize() reports a player to the listener on the main thread (or a failure
// when no developer key is given), and that player reports the states of cueing a video to its listener.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (developerKey == null || developerKey.length() == 0) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                }
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener mListener;

        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mListener = listener;
        }

        public void cueVideo(final String videoId) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mListener == null) {
                        return;
                    }
                    mListener.onLoading();
                    if (videoId == null || videoId.length() == 0) {
                        mListener.onError(ErrorReason.NOT_PLAYABLE);
                    } else {
                        mListener.onLoaded(videoId);
                    }
                }
            });
        }
    }
}

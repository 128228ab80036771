/*
 * Abstract FrameLayout base whose subclasses supply a VideoStateListener by implementing
 * setVideoStateListener. Each constructor calls that method once and keeps a non-null result,
 * which getVideoStateListener then returns.
 */
package com.solvator.video.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class PAKHVideoView extends FrameLayout {

    public interface VideoStateListener {
        void onCreate();

        void onQueueStart();

        void onVideoStart();
    }

    private VideoStateListener listener = null;

    public PAKHVideoView(Context context) {
        super(context);
        VideoStateListener listener = setVideoStateListener();
        if (listener != null) {
            this.listener = listener;
        }
    }

    public PAKHVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VideoStateListener listener = setVideoStateListener();
        if (listener != null) {
            this.listener = listener;
        }
    }

    public PAKHVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        VideoStateListener listener = setVideoStateListener();
        if (listener != null) {
            this.listener = listener;
        }
    }

    public VideoStateListener getVideoStateListener() {
        return listener;
    }

    /**
     * Called from the base constructor, before any subclass field initializer runs, so returning a
     * subclass field yields null. A null return leaves the listener null.
     */
    public abstract VideoStateListener setVideoStateListener();


}

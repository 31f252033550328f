package com.elvovia.ad.internal.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The ad's video view: the movie's TextureView with a controls overlay above it. The players call
 * it off the UI thread, so each change is posted to its handler.
 */
public class AdVideoView extends FrameLayout {
    @NonNull public final Handler handler = new Handler(Looper.getMainLooper());
    @NonNull public final TextureView textureView;
    @NonNull public final View controls;
    /** Shown while playback waits for the movie's download. */
    @NonNull public final ProgressBar stallView;
    /** Whether the movie's frames are being shown as they play. */
    public boolean rendering;

    public AdVideoView(@NonNull Context context, @NonNull TextureView textureView) {
        super(context);
        this.textureView = textureView;
        this.controls = new View(context);
        controls.setVisibility(View.GONE);
        this.stallView = new ProgressBar(context);
        stallView.setVisibility(View.GONE);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(stallView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Back to the view before the movie: no frame, no controls, nothing waiting. */
    public void resetView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rendering = false;
                textureView.setVisibility(View.INVISIBLE);
                controls.setVisibility(View.GONE);
                stallView.setVisibility(View.GONE);
            }
        });
    }

    /** Shows the movie's frames. */
    public void showVideo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rendering = true;
                textureView.setVisibility(View.VISIBLE);
                stallView.setVisibility(View.GONE);
            }
        });
    }

    public void showControls() {
        setControlsVisible(true);
    }

    public void hideControls() {
        setControlsVisible(false);
    }

    private void setControlsVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controls.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    stallView.setVisibility(View.GONE);
                    setClickable(true);
                    controls.setClickable(true);
                }
            }
        });
    }

    /** Ignores taps until the controls are shown again. */
    public void disableTouch() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setClickable(false);
                controls.setClickable(false);
            }
        });
    }

    /** Shows the movie as it plays, controls hidden. */
    public void startRendering() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rendering = true;
                textureView.setVisibility(View.VISIBLE);
                controls.setVisibility(View.GONE);
            }
        });
    }

    /** Keeps the frame that is shown and brings the controls up. */
    public void pauseRendering() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controls.setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopRendering() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rendering = false;
            }
        });
    }

    /** Takes the movie's frame off the view. */
    public void clearRendering() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rendering = false;
                textureView.setVisibility(View.INVISIBLE);
            }
        });
    }
}

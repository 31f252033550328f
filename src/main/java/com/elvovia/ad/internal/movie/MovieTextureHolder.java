/*
 * Owns a TextureView and turns its SurfaceTexture into a Surface that it hands to a single
 * SurfaceListener. prepareSurface delivers the current surface at once; when no texture exists
 * yet, it records the request so that onSurfaceTextureAvailable delivers the surface later.
 * releaseSurface and texture destruction tell the listener before releasing the surface. Listener
 * calls and releases run as tasks on the handler built from the given looper, while the fields are
 * read and changed under lock.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

public class MovieTextureHolder implements TextureView.SurfaceTextureListener {

    public interface SurfaceListener {
        void onSurfaceReleased();
        void onSurfaceAvailable(@NonNull Surface surface);
    }

    public final String tag;
    @NonNull public final AdContext errorReporter;
    @NonNull public final TextureView textureView;
    @NonNull public final Object lock;
    @NonNull public final Handler handler;

    @Nullable public SurfaceListener listener;

    @Nullable public SurfaceTexture surfaceTexture;
    @Nullable public Surface surface;
    /**
     * True while a surface was asked for before the texture existed; onSurfaceTextureAvailable
     * consumes it, and it is cleared when a surface is handed out or a listener is set.
     */
    public boolean surfaceRequested;

    public MovieTextureHolder(@NonNull Context context, @NonNull Looper looper,
        @NonNull AdContext errorReporter) {
        // The identity hash makes the tag distinct per instance.
        this.tag = MovieTextureHolder.class.getName() + System.identityHashCode(this);
        this.lock = new Object();
        this.surfaceRequested = false;
        this.errorReporter = errorReporter;
        // Every listener callback and surface release is posted here, so they run on this looper
        // in the order posted.
        this.handler = new Handler(looper);

        this.surface = null;
        this.surfaceTexture = null;
        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(this);
    }

    /**
     * Copies the view into an RGB_565 bitmap of the view's size. A zero width or height makes
     * createBitmap throw, which is reported as an other-exception failure. No texture, or a null
     * result from getBitmap, is reported as surface unavailable.
     */
    public Result<Bitmap> takeScreenshot() {
        synchronized (lock) {

            Bitmap bitmap;

            try {
                bitmap = Bitmap.createBitmap(
                    this.textureView.getWidth(),
                    this.textureView.getHeight(),
                    Bitmap.Config.RGB_565);
                // Without a texture getBitmap would hand back the bitmap undrawn.
                bitmap = surfaceTexture == null ? null : textureView.getBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                return Result.failure(new AdError(
                    ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY, null, e));
            } catch (Exception e) {
                return Result.failure(new AdError(
                    ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, null, e));
            }

            if (bitmap == null) {
                return Result.failure(new AdError(
                    ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
            }
            return Result.success(bitmap);
        }
    }

    public void setListener(@NonNull SurfaceListener surfaceListener) {
        synchronized (lock) {
            // Setting a listener drops any pending request made for the previous one.
            this.surfaceRequested = false;
            this.listener = surfaceListener;
        }
    }

    public void releaseSurface() {

        final Surface finalSurface;
        final SurfaceListener finalListener;
        synchronized (lock) {
            if (surface == null) {
                return;
            }

            // The field is cleared under the lock, so a second call returns early and the surface
            // is released only once; a following prepareSurface builds a new Surface from the same
            // texture.
            finalSurface = surface;
            surface = null;
            finalListener = listener;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is told first, so it can detach its player before the surface is
                // released under it.
                if (finalListener != null) {
                    finalListener.onSurfaceReleased();
                }

                finalSurface.release();
            }
        });
    }

    public void prepareSurface() {
        final Surface finalSurface;
        final SurfaceListener finalListener;

        synchronized (lock) {
            // An existing surface is reused, so repeated calls notify the listener with the same
            // Surface each time.
            if (surface != null) {
                this.surfaceRequested = false;
            } else {
                if (surfaceTexture == null) {
                    // remember the request until the texture becomes available
                    this.surfaceRequested = true;
                    return;
                } else {
                    this.surfaceRequested = false;
                    this.surface = new Surface(surfaceTexture);
                }
            }

            finalSurface = surface;
            finalListener = listener;
        }

        // With no listener the surface is kept, but nobody is told.
        if (finalListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finalListener.onSurfaceAvailable(finalSurface);
                }
            });
        }
    }

    //
    // implement SurfaceTextureListener
    //
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            final SurfaceListener finalListener;
            final Surface finalSurface;
            final boolean finalNotifyListener;

            synchronized (lock) {
                this.surfaceTexture = surfaceTexture;
                // A new Surface is built each time a texture appears, but the listener hears of it
                // only if a request was pending.
                this.surface = new Surface(this.surfaceTexture);

                finalSurface = this.surface;
                finalNotifyListener = surfaceRequested;
                this.surfaceRequested = false;
                finalListener = this.listener;
            }

            if (finalListener != null && finalNotifyListener) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finalListener.onSurfaceAvailable(finalSurface);
                    }
                });
            }
        } catch (Throwable e) {
            // Any throwable in this framework callback is reported rather than propagated.
            errorReporter.reportError(e);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        try {

            final Surface finalSurface;
            final SurfaceListener finalListener;
            synchronized (lock) {
                // A destroy for a texture other than the current one, or for one with no Surface,
                // returns true, so the framework releases the texture itself.
                if (this.surfaceTexture != surfaceTexture) {
                    return true;
                }
                this.surfaceTexture = null;

                if (surface == null) {
                    return true;
                }
                finalSurface = surface;
                surface = null;
                finalListener = listener;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalListener != null) {
                        finalListener.onSurfaceReleased();
                    }

                    finalSurface.release();
                    surfaceTexture.release();
                }
            });
            // the posted task releases the texture itself
            return false;
        } catch (Throwable e) {
            errorReporter.reportError(e);
        }
        // Reached only after an exception; true lets the framework release the texture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // not implemented.
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

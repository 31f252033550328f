package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView whose bitmaps come from URLs: setup() runs from the constructor, the downloads run
 * off the main thread, the bitmaps are kept by URL for every view, and LoadCallback.onLoaded runs
 * on the main thread. A download that fails leaves no bitmap for its URL.
 */
abstract class BitmapImageView extends ImageView {

    /** Where the images of https://i.ads.example are fetched from; a run may point it elsewhere. */
    static String imageServer = "https://i.ads.example";

    private static final String IMAGE_HOST = "https://i.ads.example";
    private static final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<String, Bitmap>();
    private static final ExecutorService downloads = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String loadedUrl;

    interface LoadCallback {
        void onLoaded(Bitmap[] bitmaps);
    }

    BitmapImageView(Context context) {
        super(context);
        setup();
    }

    protected abstract void setup();

    /** The kept bitmap of a URL, or null when it is not (yet) downloaded. */
    static Bitmap getBitmap(String url) {
        return url == null ? null : bitmaps.get(url);
    }

    /** The bitmap of the last loadImage. */
    final Bitmap getLoadedBitmap() {
        return getBitmap(loadedUrl);
    }

    final void loadImage(String url, LoadCallback callback) {
        loadedUrl = url;
        loadImages(new String[] {url}, callback);
    }

    /** Downloads the URLs that are not kept yet, then calls back on the main thread with all of them. */
    static void loadImages(final String[] urls, final LoadCallback callback) {
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap[] result = new Bitmap[urls.length];
                for (int i = 0; i < urls.length; i++) {
                    result[i] = bitmaps.get(urls[i]);
                    if (result[i] == null) {
                        result[i] = download(urls[i]);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        String from = url.startsWith(IMAGE_HOST) ? imageServer + url.substring(IMAGE_HOST.length()) : url;
        try (InputStream in = new URL(from).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                bitmaps.put(url, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Shows a fixed replay image: setup passes the image address to loadImage and, when the
 * LoadCallback fires, displays getLoadedBitmap(); the callback's bitmaps argument is not read.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;

final class ReplayButton extends BitmapImageView {

    private static final String IMAGE_URL =
            "https://i.ads.example/creatives/shared/movie/replay.png";

    private static final String TAG = ReplayButton.class.getSimpleName();

    public ReplayButton(Context context) { super(context); }

    @Override
    protected final void setup() {
        loadImage(IMAGE_URL, new LoadCallback() {
            @Override
            public final void onLoaded(Bitmap[] bitmaps) { setImageBitmap(getLoadedBitmap()); }
        });
    }
}

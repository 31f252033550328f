package com.amoad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Puts a native ad into the app's row: the views tagged "title", "description", "icon" and
 * "image" show the ad's texts and images, and a click opens the ad's link.
 */
final class NativeViewBinder {

    private NativeViewBinder() {
    }

    static void render(Context context, View view, NativeAd nativeAd, String tag) {
        setText(view, "title", nativeAd.title);
        setText(view, "description", nativeAd.description);
        setImage(view, "icon", nativeAd.iconUrl);
        setImage(view, "image", nativeAd.imageUrl);
    }

    /** @param clickView the view that takes the click; null for the whole row */
    static void bind(final Context context, final View view, final NativeAd nativeAd, final String sid, final String tag,
                     View clickView, final NativeListenerWrapper listener, AMoAdNativeViewCoder viewCoder) {
        (clickView != null ? clickView : view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAd.link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                listener.onClicked(sid, tag, view);
            }
        });
        if (viewCoder != null) {
            viewCoder.encode(view, nativeAd);
        }
    }

    private static void setText(View row, String name, String text) {
        View view = row.findViewWithTag(name);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    private static void setImage(View row, String name, final String url) {
        final View view = row.findViewWithTag(name);
        if (!(view instanceof ImageView)) {
            return;
        }
        ((ImageView) view).setImageDrawable(null); // a reused row shows no earlier ad's picture
        if (url == null || url.isEmpty()) {
            return;
        }
        BitmapImageView.loadImages(new String[] {url}, new BitmapImageView.LoadCallback() {
            @Override
            public void onLoaded(Bitmap[] bitmaps) {
                ((ImageView) view).setImageBitmap(bitmaps[0]);
            }
        });
    }
}

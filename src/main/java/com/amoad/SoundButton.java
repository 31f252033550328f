/*
 * An image button that flips a sound flag on each click, shows one of two icons for the current
 * state and reports changes to an optional listener. setup loads both icons up front so that
 * updateIcon can later fetch either one by address with getBitmap. The first icon appears once
 * loading completes.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

final class SoundButton extends BitmapImageView {

    private static final String TAG = SoundButton.class.getSimpleName();
    boolean soundOn;
    OnSoundChangeListener listener;
    private boolean notifying;

    public SoundButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { setSoundOn(!soundOn); }
        });
    }

    private void updateIcon(boolean soundOn) {
        final String imageUrl = soundOn ? "https://i.ads.example/creatives/shared/movie/sound_on.png"
                : "https://i.ads.example/creatives/shared/movie/sound_off.png";

        setImageBitmap(getBitmap(imageUrl));
    }

    @Override
    protected final void setup() {
        final String[] urls = new String[]{
                "https://i.ads.example/creatives/shared/movie/sound_on.png",
                "https://i.ads.example/creatives/shared/movie/sound_off.png"
        };
        loadImages(urls, new LoadCallback() {
            @Override
            public final void onLoaded(Bitmap[] bitmaps) { updateIcon(soundOn); }
        });
    }

    public final void setSoundOn(boolean soundOn) {
        if (this.soundOn != soundOn) {
            this.soundOn = soundOn;
            updateIcon(this.soundOn);
            // Re-entry guard: if the listener calls setSoundOn again from onSoundChanged, the flag
            // and icon still update, but the listener is not notified a second time.
            if (!notifying) {
                notifying = true;
                if (listener != null) listener.onSoundChanged(this.soundOn);
                notifying = false;
            }
        }
    }

    interface OnSoundChangeListener {
        void onSoundChanged(boolean soundOn);
    }
}

package net.nend.android;

import android.content.Context;
import android.widget.FrameLayout;

import stubs.NoFill;

/** Stand-in for the nend SDK (stubs/): only what the banner worker calls; a banner whose api key fills unless NoFill says otherwise; a click is told to its listener. */
public class NendAdView extends FrameLayout {
    /** Why the last load failed. */
    public static class NendError {
        private final String message;

        NendError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final String apiKey;
    private NendAdInformationListener listener;
    private NendError nendError;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        this.apiKey = apiKey;
        setOnClickListener(v -> {
            if (listener != null) listener.onClick(this);
        });
    }

    public void setListener(NendAdInformationListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.post(() -> {
            if (listener == null) return;
            if (NoFill.fills(apiKey)) {
                listener.onReceiveAd(this);
            } else {
                nendError = new NendError("no ad for " + apiKey);
                listener.onFailedToReceiveAd(this);
            }
        });
    }

    public NendError getNendError() {
        return nendError;
    }

    public void resume() {
    }

    public void pause() {
    }
}

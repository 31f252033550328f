package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad slots of the app: the ad settings of each slot, and native ads fetched from the ad
 * server for them.
 */
final class AdRegistry {

    /** The ad server; the ad of slot sid is at adServerUrl + sid. A run may point it elsewhere. */
    static String adServerUrl = "https://ad.ads.example/native/";

    private static AdRegistry instance;

    final Context context;
    private final Map<String, AdSettings> adSettings = new ConcurrentHashMap<String, AdSettings>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the ad rows of a slot go: at adOffset, then every adInterval rows (-9: none). */
    static final class AdSettings {
        final int adOffset;
        final int adInterval;

        AdSettings(int adOffset, int adInterval) {
            this.adOffset = adOffset;
            this.adInterval = adInterval;
        }
    }

    private AdRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized AdRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new AdRegistry(context);
        }
        return instance;
    }

    /** The slot's settings as last given; a slot without any shows one ad row at the top. */
    AdSettings getAdSettings(String sid) {
        AdSettings settings = adSettings.get(sid);
        return settings != null ? settings : new AdSettings(0, 0);
    }

    void setAdSettings(String sid, int adOffset, int adInterval) {
        adSettings.put(sid, new AdSettings(adOffset, adInterval));
    }

    /** Fetches one native ad for the slot off the main thread; calls back once on the main thread. */
    void requestAd(final String sid, final NativeLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Api.ResponseResult response = Api.send(new JsonRequest(context, adServerUrl + sid));
                NativeAd ad = null;
                String errorTag = null;
                if (response instanceof JsonResponse) {
                    JSONObject json = ((JsonResponse) response).json;
                    ad = new NativeAd(json.optString("title"), json.optString("description"),
                            json.optString("iconUrl"), json.optString("imageUrl"), json.optString("link"));
                } else if (response instanceof Api.ResponseError) {
                    errorTag = ((Api.ResponseError) response).message;
                } else {
                    errorTag = "no ad";
                }
                final NativeAd nativeAd = ad;
                final String tag = errorTag;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(tag, nativeAd != null ? AMoAdNativeListener.Result.Success
                                : AMoAdNativeListener.Result.Failure, nativeAd);
                    }
                });
            }
        }, "AdRegistry").start();
    }
}

/*
 * Pairs a flag that turns OM SDK measurement on with the URL of its JavaScript library, and
 * renders both in toString for logging.
 */
package com.elvovia.ad.internal.media_config;

import android.support.annotation.NonNull;

public class OMSDKFeature {
    public final boolean enableOMSDK;
    @NonNull public final String omidJSLibURL;

    public OMSDKFeature(boolean enableOMSDK, @NonNull String omidJSLibURL) {
        this.enableOMSDK = enableOMSDK;
        this.omidJSLibURL = omidJSLibURL;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OMSDKFeature{");
        sb.append("enableOMSDK=").append(enableOMSDK);
        sb.append("omidJSLibURL=").append(omidJSLibURL);
        sb.append('}');
        return sb.toString();
    }
}

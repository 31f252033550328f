/*
 * Groups the optional settings for two outside measurement services, Moat and OM SDK, so that a
 * MediaConfig can carry them in one nullable field. Either part may be null on its own, and
 * MoatManager.initialize reads only the Moat part.
 */
package com.elvovia.ad.internal.media_config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ThirdPartyMediaFeature {
    /**
     * When the Moat classes load, a null value here makes initialize record EXISTS_BUT_DISABLED
     * instead of starting the SDK.
     */
    @Nullable
    public final MoatMediaConfig moatMediaConfig;
    @Nullable
    public final OMSDKFeature omsdkFeature;

    public ThirdPartyMediaFeature(
            @Nullable MoatMediaConfig moatMediaConfig, @Nullable OMSDKFeature omsdkFeature) {
        this.moatMediaConfig = moatMediaConfig;
        this.omsdkFeature = omsdkFeature;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ThirdPartyMediaFeature{");
        sb.append("moatMediaConfig=").append(moatMediaConfig);
        sb.append("omsdkFeature=").append(omsdkFeature);
        sb.append('}');
        return sb.toString();
    }
}

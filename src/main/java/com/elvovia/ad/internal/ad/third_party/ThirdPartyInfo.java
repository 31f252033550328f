package com.elvovia.ad.internal.ad.third_party;

import android.support.annotation.Nullable;

/**
 * The third-party measurement an ad asks for.
 */
public class ThirdPartyInfo {
    @Nullable public final OmidVerifications omidVerifications;

    public ThirdPartyInfo(@Nullable OmidVerifications omidVerifications) {
        this.omidVerifications = omidVerifications;
    }
}

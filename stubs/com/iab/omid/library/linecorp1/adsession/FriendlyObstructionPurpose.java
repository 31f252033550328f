package com.iab.omid.library.linecorp1.adsession;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; why a view over the ad may be ignored. */
public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    NOT_VISIBLE,
    OTHER
}

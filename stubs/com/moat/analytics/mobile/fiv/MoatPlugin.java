package com.moat.analytics.mobile.fiv;

/** Stand-in for the Moat SDK (stubs/): only what MoatManager looks up by reflection; what a custom tracker is made for. */
public interface MoatPlugin {
}

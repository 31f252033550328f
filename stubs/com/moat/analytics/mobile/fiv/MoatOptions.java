package com.moat.analytics.mobile.fiv;

/** Stand-in for the Moat SDK (stubs/): only what MoatManager looks up by reflection; the start options. */
public class MoatOptions {
    public boolean autoTrackGMAInterstitials;
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
    public boolean loggingEnabled;
}

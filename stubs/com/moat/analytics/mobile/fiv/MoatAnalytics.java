package com.moat.analytics.mobile.fiv;

import android.app.Application;

/** Stand-in for the Moat SDK (stubs/): only what MoatManager looks up by reflection; start records the options it was given. */
public class MoatAnalytics {
    private static final MoatAnalytics instance = new MoatAnalytics();
    public MoatOptions startedWith;

    public static MoatAnalytics getInstance() {
        return instance;
    }

    public void start(MoatOptions options, Application application) {
        startedWith = options;
    }
}

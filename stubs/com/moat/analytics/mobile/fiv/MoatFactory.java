package com.moat.analytics.mobile.fiv;

/** Stand-in for the Moat SDK (stubs/): only what MoatManager looks up by reflection; makes trackers. */
public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(MoatPlugin plugin) {
        return new ReactiveVideoTracker(plugin);
    }
}

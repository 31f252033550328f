package com.iab.omid.library.linecorp1.adsession;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; a session records every event it is given. */
public final class AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    public final List<String> events = new CopyOnWriteArrayList<>();

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        events.add("registerAdView");
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        events.add("addFriendlyObstruction " + purpose);
    }

    public void start() {
        events.add("start");
    }

    public void finish() {
        events.add("finish");
    }
}

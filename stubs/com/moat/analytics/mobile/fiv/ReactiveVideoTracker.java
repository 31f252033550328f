package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Moat SDK (stubs/): only what MoatManager looks up by reflection; a tracker records what it is given. */
public class ReactiveVideoTracker {
    public final MoatPlugin plugin;
    public final List<String> events = new CopyOnWriteArrayList<>();

    ReactiveVideoTracker(MoatPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean trackVideoAd(Map<String, String> ids, Integer initialVolume, View player) {
        events.add("track " + ids + " " + initialVolume);
        return player != null;
    }

    public void dispatchEvent(MoatAdEvent event) {
        events.add(event.toString());
    }

    public void setPlayerVolume(Double volume) {
        events.add("volume " + volume);
    }

    public void stopTracking() {
        events.add("stop");
    }
}

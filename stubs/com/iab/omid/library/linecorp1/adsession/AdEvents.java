package com.iab.omid.library.linecorp1.adsession;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; the ad events of a session, recorded in the session. */
public final class AdEvents {
    public final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void loaded() {
        session.events.add("loaded");
    }

    public void impressionOccurred() {
        session.events.add("impressionOccurred");
    }
}

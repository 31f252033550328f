package com.adcolony.sdk;

/** Stand-in for the AdColony SDK (stubs/): only what the banner worker calls; a zone. */
public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}

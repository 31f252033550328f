package com.moat.analytics.mobile.fiv;

/** Stand-in for the Moat SDK (stubs/): only what MoatManager looks up by reflection; one video event with its position and volume, when given. */
public class MoatAdEvent {
    public final MoatAdEventType type;
    public final Integer position;
    public final Double volume;

    public MoatAdEvent(MoatAdEventType type) {
        this(type, null, null);
    }

    public MoatAdEvent(MoatAdEventType type, Integer position) {
        this(type, position, null);
    }

    public MoatAdEvent(MoatAdEventType type, Integer position, Double volume) {
        this.type = type;
        this.position = position;
        this.volume = volume;
    }

    @Override
    public String toString() {
        return type + " " + position + " " + volume;
    }
}

package com.iab.omid.library.linecorp1.adsession.media;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; found by the text it prints. */
public enum InteractionType {
    CLICK("click");

    private final String text;

    InteractionType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

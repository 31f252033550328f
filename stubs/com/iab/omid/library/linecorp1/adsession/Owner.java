package com.iab.omid.library.linecorp1.adsession;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; found by the text it prints. */
public enum Owner {
    NATIVE("native"),
    NONE("none");

    private final String text;

    Owner(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

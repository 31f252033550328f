package com.iab.omid.library.linecorp1.adsession;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; found by the text it prints. */
public enum CreativeType {
    NATIVE_DISPLAY("nativeDisplay"),
    VIDEO("video");

    private final String text;

    CreativeType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

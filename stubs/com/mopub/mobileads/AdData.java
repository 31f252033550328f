package com.mopub.mobileads;

import java.util.Collections;
import java.util.Map;

/** Stand-in for the com.mopub SDK, the host that loads the adapters by class name (stubs/): the server extras of one ad request. */
public class AdData {
    private final Map<String, String> extras;

    public AdData(Map<String, String> extras) {
        this.extras = Collections.unmodifiableMap(extras);
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}

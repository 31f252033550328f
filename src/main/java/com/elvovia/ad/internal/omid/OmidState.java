package com.elvovia.ad.internal.omid;

/**
 * Where the Open Measurement SDK stands: absent, not yet activated, active, or failed to activate.
 */
public enum OmidState {
    NO_SDK,
    INACTIVE,
    ACTIVE,
    ERROR
}

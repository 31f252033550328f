package com.mopub.nativeads;

/** Stand-in for MoPub (stubs/): only what the workers call; a native ad request, with nothing to add. */
public class RequestParameters {
    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}

package com.vungle.warren;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; the banner sizes. */
public class AdConfig {
    public enum AdSize { BANNER }
}

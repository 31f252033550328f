package com.adcolony.sdk;

/** Stand-in for the AdColony SDK (stubs/): only what the banner worker calls; the app's options, none set. */
public class AdColonyAppOptions {
}

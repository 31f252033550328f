package net.nend.android;

/** Stand-in for the nend SDK (stubs/): only what the banner worker calls; the class whose presence the banner worker checks. */
public class NendAdVideo {
}

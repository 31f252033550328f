package com.mopub.common;

/** Stand-in for the com.mopub SDK, the host that loads the adapters by class name (stubs/): what an adapter may want to hear of the activity's lifecycle. */
public interface LifecycleListener {
}

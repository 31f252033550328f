package net.nend.nendplugin;

import net.nend.android.internal.utilities.q.PluginDetector;

/** Test caller named as one of PluginDetector's loaders. */
public class NativeAdLoader {
    public static boolean load() {
        return PluginDetector.isCalledFromPlugin();
    }
}

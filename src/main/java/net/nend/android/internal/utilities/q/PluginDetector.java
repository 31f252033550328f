/*
 * Decides whether the current call came through one of several known wrapper integrations by
 * scanning the live call stack. Each private enum pairs a loader kind with a simple class name and
 * builds a fully qualified name under its own package prefix. The static initializer collects all
 * eleven names into pluginClassNames once, when the class loads. isCalledFromPlugin then tests
 * every stack frame's class name against that list.
 */
package net.nend.android.internal.utilities.q;

import java.util.Arrays;
import java.util.List;

public class PluginDetector {

    /** Returns true if any class on the current call stack belongs to a known plugin. */
    public static boolean isCalledFromPlugin() {
        // The returned frames include this method and Thread.getStackTrace, so the work grows with
        // stack depth times the eleven names.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : elements) {
            for (String className : pluginClassNames) {
                // A substring test, not equality, so a listed name followed by $1 (an anonymous or
                // inner class) also matches, as does any name that merely contains a listed one.
                if (element.getClassName().contains(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    private enum AdMobPluginLoader {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        final private String className;

        AdMobPluginLoader(String className) {
            this.className = className;
        }

        public String qualifiedName() {
            // The format only joins prefix and simple name: NATIVE_AD yields the prefix followed
            // by ".NativeAdLoader".
            return String.format("com.google.ads.mediation.nend.%s", className);
        }
    }

    private enum AdobeAirPluginLoader {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        final private String className;

        AdobeAirPluginLoader(String className) {
            this.className = className;
        }

        public String qualifiedName() {
            return String.format("net.nend.android.adobeair.%s", className);
        }
    }

    private enum NendPluginLoader {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        final private String className;

        NendPluginLoader(String className) {
            this.className = className;
        }

        public String qualifiedName() {
            return String.format("net.nend.nendplugin.%s", className);
        }
    }

    private enum ReactNativePluginLoader {
        /**
         * These entries use module class names rather than the Loader names the other enums share.
         */
        NATIVE_VIDEO_AD("NendVideoNativeAdModule"),
        NATIVE_AD("NendNativeAdModule");

        final private String className;

        ReactNativePluginLoader(String className) {
            this.className = className;
        }

        public String qualifiedName() {
            return String.format("net.nend.reactmodule.%s", className);
        }
    }

    private enum NendModuleLoader {
        /**
         * Only a native-ad entry exists here, so this enum contributes one name instead of two.
         */
        NATIVE_AD("NendNativeAdClient");

        final private String className;

        NendModuleLoader(String className) {
            this.className = className;
        }

        public String qualifiedName() {
            return String.format("net.nend.NendModule.%s", className);
        }
    }

    private enum UnityPluginLoader {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NendUnityNativeAdClient");

        final private String className;

        UnityPluginLoader(String className) {
            this.className = className;
        }

        public String qualifiedName() {
            return String.format("net.nend.unity.plugin.%s", className);
        }
    }

    private static final List<String> pluginClassNames;

    static {
        // The list is fixed-size; order only affects which name is tested first, since any match
        // returns true.
        pluginClassNames = Arrays.asList(
                AdMobPluginLoader.NATIVE_AD.qualifiedName(),
                AdMobPluginLoader.NATIVE_VIDEO_AD.qualifiedName(),
                AdobeAirPluginLoader.NATIVE_VIDEO_AD.qualifiedName(),
                AdobeAirPluginLoader.NATIVE_AD.qualifiedName(),
                NendPluginLoader.NATIVE_AD.qualifiedName(),
                NendPluginLoader.NATIVE_VIDEO_AD.qualifiedName(),
                ReactNativePluginLoader.NATIVE_AD.qualifiedName(),
                ReactNativePluginLoader.NATIVE_VIDEO_AD.qualifiedName(),
                UnityPluginLoader.NATIVE_VIDEO_AD.qualifiedName(),
                UnityPluginLoader.NATIVE_AD.qualifiedName(),
                NendModuleLoader.NATIVE_AD.qualifiedName());
    }
}

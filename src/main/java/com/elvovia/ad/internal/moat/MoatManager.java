/*
 * Wraps the Moat analytics SDK entirely through reflection, so the app compiles and runs whether
 * or not the com.moat.analytics.mobile.fiv classes are bundled. initialize checks the context, API
 * level, class presence and the MediaConfig's Moat flag, records the outcome in the shared static
 * state, and starts MoatAnalytics only when everything allows it. For tracking, a caller builds a
 * MoatFactory and a ReactiveVideoTracker, passes the plugin to createTracker, then drives the
 * returned MoatTracker with trackVideoAd, dispatchEvent, setPlayerVolume and stopTracking. Each
 * wrapper turns any reflective failure into a MoatException, and safeRun moves such work onto the
 * main thread and routes errors to the action's onError.
 */
package com.elvovia.ad.internal.moat;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.lang.reflect.Method;
import java.util.Map;

// MoatAnalyticsのラッパークラス
public class MoatManager {

    /**
     * Starts as UNSPECIFIED and stays that way until initialize or MoatAnalytics.start assigns it.
     */
    public static MoatState state = MoatState.UNSPECIFIED;

    /**
     * Unit of Moat work for safeRun: run may throw, and onError then receives whatever run threw,
     * checked or not.
     */
    public interface MoatAction {
        void run() throws MoatException;
        void onError(Throwable throwable);
    }

    /**
     * The action is always posted, even when the caller is already on the main thread, so it runs
     * later and safeRun returns at once.
     */
    public static void safeRun(final String name, final MoatAction action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both catch branches hand the error to onError, so a failure in run reaches the
                // looper only if onError itself throws.
                try {
                    action.run();
                } catch (MoatException e) {
                    action.onError(e);
                } catch (Throwable t) {
                    action.onError(t);
                }
            }
        });
    }

    /**
     * Mirrors the SDK's event enum by name, so the app can refer to events without a compile-time
     * link to the SDK.
     */
    public enum AdEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * Loads the SDK enum class by name on every call; a missing class surfaces as
         * MoatException instead of ClassNotFoundException.
         */
        public static Class<Enum> getEventClass() throws MoatException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Each case looks up the SDK constant with the same name; for example AD_EVT_PAUSED
         * resolves to MoatAdEventType.AD_EVT_PAUSED. A name absent from the SDK's enum makes
         * Enum.valueOf throw IllegalArgumentException, which the catch wraps into MoatException.
         */
        public Object toMoatEnum() throws MoatException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(getEventClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(getEventClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(getEventClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(getEventClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(getEventClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(getEventClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(getEventClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(getEventClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START:
                        return Enum.valueOf(getEventClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(getEventClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(getEventClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(getEventClass(), "AD_EVT_VOLUME_CHANGE");
                }
                // Reached only when a constant is added here without a matching case; the catch
                // below wraps it.
                throw new RuntimeException();
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Plain settings that toMoatOptions copies into the SDK's own options object; by default
     * logging is off and location services are not disabled.
     */
    public static class MoatOptions {
        public boolean loggingEnabled = false;
        public boolean disableLocationServices = false;

        // MoatAnalyticsのexportableなデータ構造を作成
        public Object toMoatOptions() throws MoatException {
            // Builds the SDK object through its no-argument constructor and public fields. The GMA
            // interstitial auto-tracking and ad id collection fields are always set to false, and
            // only the other two come from this object; a missing class or field ends in
            // MoatException.
            try {
                final Class clazz = Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
                final Object options = clazz.getConstructor().newInstance();
                clazz.getField("autoTrackGMAInterstitials").setBoolean(options, false);
                clazz.getField("disableAdIdCollection").setBoolean(options, false);
                clazz.getField("disableLocationServices").setBoolean(options, this.disableLocationServices);
                clazz.getField("loggingEnabled").setBoolean(options, this.loggingEnabled);
                return options;
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    // MoatAnalyticsクラスのwrapper
    public static class MoatAnalytics {
        /**
         * Guards the check and creation of the single instance in getInstance.
         */
        public static final Object lock = new Object();
        /**
         * Null until the first getInstance call creates it.
         */
        public static MoatAnalytics instance;

        /**
         * Every call returns the same wrapper; it holds no SDK object, because start fetches the
         * SDK instance anew each time.
         */
        public static MoatAnalytics getInstance() throws MoatException {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MoatAnalytics();
                }
                return instance;
            }
        }

        /**
         * Absence of the SDK is reported by MoatException, not by a null return, and initialize's
         * catch turns that into NO_MOAT_SDK.
         */
        public static Class<?> getAnalyticsClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Calls the SDK's static getInstance, then its start(MoatOptions, Application) with the
         * options converted by toMoatOptions. The state becomes EXISTS_AND_ENABLED only after that
         * call returns without throwing.
         */
        public void start(MoatOptions moatOptions, Application application) throws MoatException {
            try {
                final Class clazz = getAnalyticsClass();
                final Object analytics = clazz.getMethod("getInstance").invoke(null);
                analytics.getClass().getMethod("start",
                        new Class[] { Class.forName("com.moat.analytics.mobile.fiv.MoatOptions"), Application.class }).invoke(analytics,
                        moatOptions.toMoatOptions(), application);
                state = MoatState.EXISTS_AND_ENABLED;
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }


    // MoatAnalyticsの初期化
    public static void initialize(Context context, MediaConfig mediaConfig) {
        // Only MoatException is caught, and every reflective step below wraps its failures into
        // that type, so all of them end in NO_MOAT_SDK.
        try {
            // start needs an Application, so an Activity or other Context is treated as though the
            // SDK were absent, even when it is bundled.
            if (!(context instanceof Application)) {
                state = MoatState.NO_MOAT_SDK;
                return;
            }

            // MoatAnalyticsはAPI Level 16以上が対象
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                state = MoatState.NO_MOAT_SDK;
                return;
            }

            // Moat SDKが存在するかチェック
            if (MoatAnalytics.getAnalyticsClass() != null) {
                // Moat starts only when every link in the chain is non-null and the flag is true;
                // for example, a config whose thirdPartyMediaFeature is null gives
                // EXISTS_BUT_DISABLED.
                boolean enabled = mediaConfig != null
                        && mediaConfig.thirdPartyMediaFeature != null
                        && mediaConfig.thirdPartyMediaFeature.moatMediaConfig != null
                        && mediaConfig.thirdPartyMediaFeature.moatMediaConfig.enabled == true;
                if (enabled) {
                    MoatOptions moatOptions = new MoatOptions();
                    // Location services are always disabled for this start, unlike the MoatOptions
                    // default.
                    moatOptions.disableLocationServices = true;
                    MoatAnalytics.getInstance().start(moatOptions, (Application) context);
                    state = MoatState.EXISTS_AND_ENABLED;
                } else {
                    state = MoatState.EXISTS_BUT_DISABLED;
                }
                // Moat SDKがアプリ内に存在しない場合
            } else {
                state = MoatState.NO_MOAT_SDK;
            }
        } catch (MoatException e) {
            // A class lookup failure or an SDK that loads but fails in start both land here, so
            // state never stays UNSPECIFIED after initialize.
            state = MoatState.NO_MOAT_SDK;
        }
    }

    /**
     * Holds event data in plain Java types; whether position and volume are set decides which SDK
     * constructor toMoatEvent uses.
     */
    public static class AdEvent {
        @Nullable
        public final Integer position;
        @Nullable
        public final Double volume;
        @NonNull
        public final AdEventType type;

        /**
         * Reference volumes for callers: 0.0 for muted and 1.0 for full.
         */
        public static final Double VOLUME_MUTED = 0.0d;
        public static final Double VOLUME_FULL = 1.0d;

        public AdEvent(
                @NonNull AdEventType type,
                @Nullable Integer position,
                @Nullable Double volume) {
            this.type = type;
            this.position = position;
            this.volume = volume;
        }

        public static Class<?> getEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Picks the SDK constructor by which values are set: type, position and volume use the
         * three-argument form, type and position the two-argument form, and type alone the
         * one-argument form. A volume without a position falls to the one-argument form and is
         * dropped; for example, type AD_EVT_PAUSED, position 1500 and a null volume build
         * MoatAdEvent(AD_EVT_PAUSED, 1500).
         */
        public Object toMoatEvent() throws MoatException {
            try {
                final Object event;

                if (type != null && position != null && volume != null) {
                    event = getEventClass().getConstructor(
                            AdEventType.getEventClass(),
                            Integer.class,
                            Double.class).newInstance(
                            type.toMoatEnum(),
                            position,
                            volume);
                } else if (type != null && position != null) {
                    event = getEventClass().getConstructor(
                            AdEventType.getEventClass(),
                            Integer.class).newInstance(
                            type.toMoatEnum(),
                            position);
                } else if (type != null) {
                    event = getEventClass().getConstructor(
                            AdEventType.getEventClass()).newInstance(
                            type.toMoatEnum());
                } else {
                    // Reached only when type is null despite its annotation; the catch wraps it
                    // into MoatException.
                    throw new RuntimeException();
                }
                return event;
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Holds an SDK tracker returned by MoatFactory.createTracker and calls its methods by name.
     */
    public static class MoatTracker {
        @NonNull
        public final Object tracker;

        public MoatTracker(final Object tracker) {
            this.tracker = tracker;
        }

        public void stopTracking() throws MoatException {
            try {
                tracker.getClass().
                        getMethod("stopTracking").invoke(tracker);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * The SDK method is found by its MoatAdEvent parameter type, and event.toMoatEvent must
         * succeed before the call; any failure, including one thrown inside the SDK, becomes
         * MoatException.
         */
        public void dispatchEvent(AdEvent event) throws MoatException {
            try {
                tracker.getClass().
                        getMethod("dispatchEvent", AdEvent.getEventClass()).
                        invoke(tracker, event.toMoatEvent());
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        public void setPlayerVolume(Double volume) throws MoatException {
            try {
                // getMethod matches the exact boxed type, so the SDK method must take a Double
                // parameter, not a primitive double.
                tracker.getClass().
                        getMethod("setPlayerVolume", Double.class).
                        invoke(tracker, volume);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        public boolean trackVideoAd(
                final Map<String, String> collection,
                final Integer initialMediaVolume,
                final View player) throws MoatException {

            try {
                // The reflective result is unboxed to boolean, so a null return would throw
                // NullPointerException, which the catch wraps into MoatException.
                return (boolean) tracker.getClass().getMethod("trackVideoAd", new Class[] {
                        Map.class
                        , Integer.class
                        , View.class
                }).invoke(tracker, collection, initialMediaVolume, player);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Builds the SDK's ReactiveVideoTrackerPlugin from idInfo; construction itself never throws,
     * and createTracker later rejects a null plugin.
     */
    public static class ReactiveVideoTracker {
        @NonNull
        public final Object plugin;

        public ReactiveVideoTracker(final String idInfo) {
            Object pluginInstance = null;
            try {
                final Class clazz = Class.forName(
                        "com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
                pluginInstance = clazz.getConstructor(new Class[]{String.class}).
                        newInstance(idInfo);
            } catch (Throwable t) {
                // plugin stays null when the Moat SDK is unavailable
            } finally {
                // Assigning in finally gives the final field exactly one assignment on both the
                // success and the failure path.
                plugin = pluginInstance;
            }
        }
    }

    /**
     * Wraps the factory returned by the SDK's static MoatFactory.create; as with
     * ReactiveVideoTracker, a missing SDK leaves the field null instead of throwing.
     */
    public static class MoatFactory {
        public final Object factory;

        public MoatFactory() {
            Object created = null;
            try {
                // get "com.moat.analytics.mobile.fiv.MoatFactory"
                final Class factoryClazz = Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
                // kick "com.moat.analytics.mobile.fiv.MoatFactory.create"
                created = factoryClazz.getMethod("create").invoke(null);
            } catch (Throwable t) {
                
            } finally {
                // Follows the same single-assignment pattern, so factory is null whenever the
                // static create call failed.
                factory = created;

            }
        }

        public MoatTracker createTracker(ReactiveVideoTracker plugin)
                throws MoatException {
            // A null factory throws NullPointerException at getClass and a null plugin is rejected
            // below; both end as MoatException, so callers see one exception type whether the SDK
            // is missing or only partly loaded.
            try {
                // look up "createCustomTracker(com.moat.analytics.mobile.fiv.MoatPlugin)"
                final Method method = factory.getClass().
                        getMethod("createCustomTracker", new Class[]{
                                Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin")
                        });
                if (plugin.plugin == null) {
                    // Creates a MoatException with a null cause, which the catch below wraps once
                    // more.
                    throw new MoatException(null);
                }
                final Object tracker = method.invoke(factory, new Object[]{
                                plugin.plugin
                        });
                return new MoatTracker(tracker);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Equivalent to calling the constructor directly, so a missing SDK still yields a factory
         * object whose field is null.
         */
        public static MoatFactory create() throws MoatException {
            return new MoatFactory();
        }
    }
}

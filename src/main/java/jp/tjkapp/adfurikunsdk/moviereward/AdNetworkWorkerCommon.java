package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Bundle;

/**
 * What every ad-network worker has: its network's identity, the activity and option bundle it was
 * set up with, and its test mode. It is Java so that the workers' overrides of the four identity
 * getters read in Kotlin both as getAdNetworkKey() and as adNetworkKey.
 */
public abstract class AdNetworkWorkerCommon {
    public enum MediaType { Movie, Image }

    public abstract String getAdNetworkKey();

    public abstract String getAdNetworkName();

    public abstract boolean isProvideTestMode();

    public abstract boolean isEnable();

    private Activity mActivity;
    private boolean mIsInterstitial;
    private String mSdkVersion = "";

    /** The network's options from the mediation settings. */
    private Bundle mOptions;
    public boolean mIsTestMode;
    protected String TAG = "";

    void setUp(Activity activity, Bundle options, boolean interstitial, boolean testMode) {
        mActivity = activity;
        mOptions = options;
        mIsInterstitial = interstitial;
        mIsTestMode = testMode && isProvideTestMode();
        TAG = getLogPrefix();
    }

    /** Whether this worker serves interstitials rather than rewarded movies. */
    public boolean isInterstitial() {
        return mIsInterstitial;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Bundle getOptions() {
        return mOptions;
    }

    public String getLogPrefix() {
        return getAdNetworkName() + "(" + getAdNetworkKey() + ")";
    }

    public void setSdkVersion(String version) {
        mSdkVersion = version;
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }

    /** True when the network's SDK class is there to load. */
    public boolean isEnable(String adNetworkKey, String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            LogUtil.debug("adfurikun", adNetworkKey + ": " + className + " is not found");
            return false;
        }
    }
}

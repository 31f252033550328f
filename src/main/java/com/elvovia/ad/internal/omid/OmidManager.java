/*
 * Activates the Open Measurement SDK once media config enables it and builds one OmidSession per
 * ad. Every SDK call goes through OmidApi.invokeMethod, which returns a Result with success, value
 * and error. onMediaConfig posts the config to the main thread, where applyMediaConfig stores the
 * feature and queues a background download of the JS library when it isn't cached. It then moves
 * the state from INACTIVE to ACTIVE, or to ERROR, by activating the SDK and creating the partner
 * object. createSession needs ACTIVE, the cached JS and the partner, and every failure after the
 * early checks goes through notifyVerificationFailure; reads and writes of state hold stateLock.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.AdEnvironment;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.third_party.OmidVerifications;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyInfo;
import com.elvovia.ad.internal.ad.third_party.TrackingEvent;
import com.elvovia.ad.internal.ad.third_party.TrackingEventType;
import com.elvovia.ad.internal.ad.third_party.VerificationResource;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.bgtask.OmidJsLibTask;
import com.elvovia.ad.internal.cache.MovieCacheListener;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.OMSDKFeature;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.util.Result;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OmidManager implements MovieCacheListener, OmidSession.Listener {
    /**
     * Each code replaces [REASON] in the verificationNotExecuted tracking URLs sent by
     * notifyVerificationFailure.
     */
    public enum ErrorType {
        VERIFICATION_RESOURCE_REJECTED(1),
        VERIFICATION_NOT_SUPPORTED(2),
        ERROR_DURING_RESOURCE_LOAD(3);

        public final int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    // The context is used for activating the Open Measurement SDK.
    @NonNull
    public final Context context;

    // The resource cache is used for retrieving JS resources, such as Open Measurement SDK JS.
    @NonNull
    public final ResourceCache storage;

    // The environment is used for downloading resources and sending tracking URLs.
    @NonNull
    public final AdEnvironment environment;

    // Listener for reporting errors.
    @NonNull
    public final AdContext errorListener;

    // Lock for guarding transitions among states.
    @NonNull
    public final Object stateLock = new Object();

    /**
     * Bound to the main looper, so applyMediaConfig always runs on the main thread.
     */
    @NonNull
    public final Handler mainHandler;

    // MediaConfig is used to determine whether the user enables Open Measurement to use it later
    // in the lifecycle, e.g. creating sessions.
    @Nullable
    public OMSDKFeature mediaConfig;

    // The partner parameter object is shared by all sessions.
    // This is the "Partner" object in the Open Measurement SDK.
    @Nullable
    public Object omidPartner;

    /**
     * Set to NO_SDK at construction when OmidApi.available is false, otherwise to INACTIVE; only
     * applyMediaConfig changes it afterwards.
     */
    @NonNull
    public OmidState state;

    public OmidManager(
            @NonNull Context context,
            @NonNull ResourceCache storage,
            @NonNull AdEnvironment environment,
            @NonNull AdContext errorListener
    ) {
        this.context = context;
        this.storage = storage;
        this.environment = environment;
        this.errorListener = errorListener;
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.mediaConfig = null;
        this.omidPartner = null;
        if (OmidApi.available) {
            this.state = OmidState.INACTIVE;
        } else {
            this.state = OmidState.NO_SDK;
        }
    }

    /**
     * Used by OmidSession; the failure is always sent with the ERROR_DURING_RESOURCE_LOAD reason.
     */
    public void reportError(
            @NonNull AdError error,
            @NonNull OmidVerifications verifications) {
        this.notifyVerificationFailure(
                ErrorType.ERROR_DURING_RESOURCE_LOAD,
                verifications,
                error);
    }

    // Create an OMID Session to be attached to a feed.
    @Nullable
    public OmidSession createSession(Ad ad) {
        // The four checks up to enableOMSDK return null silently; the later ones also report an
        // error and send tracking.
        ThirdPartyInfo omidInformation = ad.thirdPartyInfo;
        if (omidInformation == null) {
            return null;
        }
        OmidVerifications verifications = omidInformation.omidVerifications;
        if (verifications == null) {
            return null;
        }
        if (this.mediaConfig == null) {
            return null;
        }
        if (!this.mediaConfig.enableOMSDK) {
            return null;
        }
        if (!OmidApi.available) {
            this.notifyVerificationFailure(
                    ErrorType.VERIFICATION_NOT_SUPPORTED,
                    verifications,
                    new AdError(ErrorCode.OMID_SDK_NOT_FOUND));
            return null;
        }
        if (this.getState() != OmidState.ACTIVE) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    new AdError(ErrorCode.OMID_SDK_IS_NOT_ACTIVE));
            return null;
        }

        // createAdSession
        String omidJSLib = this.storage.getOmidJs(this.mediaConfig.omidJSLibURL);
        if (omidJSLib == null) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    new AdError(ErrorCode.OMID_JS_LIB_NOT_FOUND));
            return null;
        }
        if (this.omidPartner == null) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    new AdError(ErrorCode.OMID_PARTNER_OBJECT_NOT_FOUND));
            return null;
        }
        List<Object> verificationScripts = new ArrayList<>();
        // A single bad resource stops the whole session, and tracking is then sent for every
        // resource, not only the failing one.
        for (VerificationResource verification : verifications.resources) {
            final URL url;
            try {
                url = new URL(verification.url);
            } catch (MalformedURLException e) {
                AdError error = new AdError(
                        ErrorCode.OMID_VERIFICATION_URL_IS_MALFORMED, e);
                this.notifyVerificationFailure(
                        ErrorType.VERIFICATION_RESOURCE_REJECTED,
                        verifications,
                        error);
                return null;
            }
            Result verificationResult;
            // The variant with parameters is used only when both vendorKey and parameters are
            // present; otherwise only the URL is passed.
            if (verification.vendorKey != null && verification.parameters != null) {
                verificationResult = OmidApi.invokeMethod(
                        OmidApi.createVerificationScriptResourceWithParametersMethod,
                        OmidApi.verificationScriptResourceClass,
                        null,
                        verification.vendorKey,
                        url,
                        verification.parameters);
            } else {
                verificationResult = OmidApi.invokeMethod(
                        OmidApi.createVerificationScriptResourceWithoutParametersMethod,
                        OmidApi.verificationScriptResourceClass,
                        null,
                        url);
            }
            if (!verificationResult.success) {
                this.notifyVerificationFailure(
                        ErrorType.ERROR_DURING_RESOURCE_LOAD,
                        verifications,
                        verificationResult.error);
                return null;
            }
            verificationScripts.add(verificationResult.value);
        }

        // create a session context
        Result createAdSessionContextResult = OmidApi.invokeMethod(
                OmidApi.createNativeAdSessionContextMethod,
                OmidApi.adSessionContextClass,
                null,
                this.omidPartner,
                omidJSLib,
                verificationScripts,
                verifications.customReferenceData,
                null);
        if (!createAdSessionContextResult.success) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    createAdSessionContextResult.error);
            return null;
        }
        Object adSessionContext = createAdSessionContextResult.value;

        // create an AdSessionConfiguration
        Object impressionType;
        // Only ordinals 4, 5 and 7 are mapped; any other impression type ends with
        // VERIFICATION_NOT_SUPPORTED.
        switch (verifications.impressionType.ordinal()) {
            case 4:
                impressionType = OmidApi.onePixelImpressionType;
                break;
            case 5:
                impressionType = OmidApi.viewableImpressionType;
                break;
            case 7:
                impressionType = OmidApi.otherImpressionType;
                break;
            default:
                this.notifyVerificationFailure(
                        ErrorType.VERIFICATION_NOT_SUPPORTED,
                        verifications,
                        new AdError(ErrorCode.OMID_UNSUPPORTED_IMPRESSION_TYPE));
                return null;
        }
        final Result createAdSessionConfigurationResult;
        // Only ordinals 1 and 2 build a configuration; they differ in creative type and in the
        // second owner. Every other creative type is rejected.
        switch (ad.creativeType.ordinal()) {
            case 1:
                createAdSessionConfigurationResult =
                        OmidApi.invokeCreateAdSessionConfiguration(
                                OmidApi.videoCreativeType,
                                impressionType,
                                OmidApi.nativeOwner,
                                OmidApi.nativeOwner,
                                false);
                break;
            case 2:
                createAdSessionConfigurationResult =
                        OmidApi.invokeCreateAdSessionConfiguration(
                                OmidApi.nativeDisplayCreativeType,
                                impressionType,
                                OmidApi.nativeOwner,
                                OmidApi.noneOwner,
                                false);
                break;
            default:
                this.notifyVerificationFailure(
                        ErrorType.VERIFICATION_NOT_SUPPORTED,
                        verifications,
                        new AdError(ErrorCode.OMID_UNSUPPORTED_CREATIVE_TYPE));
                return null;
        }
        if (!createAdSessionConfigurationResult.success) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    createAdSessionConfigurationResult.error);
            return null;
        }
        Object adSessionConfiguration = createAdSessionConfigurationResult.value;

        // The configuration and context are passed together as an explicit Object array.
        Result adSessionResult = OmidApi.invokeMethod(
                OmidApi.createAdSessionMethod,
                OmidApi.adSessionClass,
                null,
                new Object[]{
                        adSessionConfiguration,
                        adSessionContext
                });
        if (!adSessionResult.success) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    adSessionResult.error);
            return null;
        }
        Object adSession = adSessionResult.value;

        // create AdEvents
        Result adEventsResult = OmidApi.invokeMethod(
                OmidApi.createAdEventsMethod,
                OmidApi.adEventsClass,
                null,
                adSession);
        if (!adEventsResult.success) {
            this.notifyVerificationFailure(
                    ErrorType.ERROR_DURING_RESOURCE_LOAD,
                    verifications,
                    adEventsResult.error);
            return null;
        }
        Object adEvents = adEventsResult.value;

        Object mediaEvents = null;
        // Only MOVIE creatives get media events; other sessions hold null.
        if (ad.creativeType == CreativeType.MOVIE) {
            // create MediaEvents
            Result mediaEventsResult = OmidApi.invokeMethod(
                    OmidApi.createMediaEventsMethod,
                    OmidApi.mediaEventsClass,
                    null,
                    adSession);
            if (!mediaEventsResult.success) {
                this.notifyVerificationFailure(
                        ErrorType.ERROR_DURING_RESOURCE_LOAD,
                        verifications,
                        mediaEventsResult.error);
                return null;
            }
            mediaEvents = mediaEventsResult.value;
        }

        return new OmidSession(
                adSession, adEvents, mediaEvents, verifications, errorListener, this);
    }

    @Nullable
    public String getSdkVersion() {
        // Returns null whenever the call fails.
        Result getVersion = OmidApi.invokeMethod(
                OmidApi.getVersionMethod,
                String.class,
                null);
        if (!getVersion.success) {
            return null;
        }
        return (String) getVersion.value;
    }

    @Override
    public void onMediaConfig(@NonNull final MediaConfig mediaConfig) {
        // Posted so that the config change takes effect on the main thread whatever thread
        // delivers it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applyMediaConfig(mediaConfig);
            }
        });
    }

    public final void applyMediaConfig(@NonNull MediaConfig mediaConfig) {
        // Without an OMSDK feature, the stored config and state stay as they are.
        if (mediaConfig.thirdPartyMediaFeature == null ||
                mediaConfig.thirdPartyMediaFeature.omsdkFeature == null) {
            // no config. keep the current state.
            return;
        }
        OMSDKFeature oldFeature = this.mediaConfig;
        this.mediaConfig = mediaConfig.thirdPartyMediaFeature.omsdkFeature;
        // Check if we need to download a new JS library.
        if (oldFeature == null || !oldFeature.omidJSLibURL.equals(this.mediaConfig.omidJSLibURL)) {
            if (this.storage.getOmidJs(this.mediaConfig.omidJSLibURL) == null) {
                BackgroundTaskRunner taskRunner = this.environment.backgroundTaskRunner;
                OmidJsLibTask task = new OmidJsLibTask(
                        this.mediaConfig.omidJSLibURL,
                        this.environment.httpClient,
                        this.environment.storage,
                        this.environment.errorReporter);
                taskRunner.taskQueue.enqueue(task);
                taskRunner.runNext();
            }
        }
        // When the SDK is disabled the state is left unchanged, so an already ACTIVE manager stays
        // ACTIVE, while createSession still returns null because of the disabled flag.
        if (this.mediaConfig.enableOMSDK) {
            // activate the SDK
            synchronized (this.stateLock) {
                // Only INACTIVE goes on to activate; NO_SDK, ERROR and ACTIVE return here.
                if (this.state != OmidState.INACTIVE) {
                    return;
                }
            }
            Result activateResult = OmidApi.invokeMethod(
                    OmidApi.activateMethod,
                    void.class,
                    null,
                    this.context);
            if (!activateResult.success) {
                synchronized (this.stateLock) {
                    // ERROR is never left again, so activation is not retried by later configs.
                    this.state = OmidState.ERROR;
                }
                this.errorListener.reportError(activateResult.error);
                return;
            }
            // The partner is created from two fixed strings for name and version.
            Result createPartnerResult = OmidApi.invokeMethod(
                    OmidApi.createPartnerMethod,
                    OmidApi.partnerClass,
                    null,
                    new Object[]{"ExamplePartner1", "2.3.20200826"});
            if (!createPartnerResult.success) {
                synchronized (this.stateLock) {
                    this.state = OmidState.ERROR;
                }
                this.errorListener.reportError(createPartnerResult.error);
                return;
            }
            // The partner is stored before the state becomes ACTIVE, so createSession finds it
            // once it sees ACTIVE.
            this.omidPartner = createPartnerResult.value;
            synchronized (this.stateLock) {
                this.state = OmidState.ACTIVE;
            }
        }
    }

    /**
     * The error is reported once, then every verificationNotExecuted event of every resource is
     * sent with [REASON] replaced. For example, reason=[REASON] becomes reason=2 for
     * VERIFICATION_NOT_SUPPORTED.
     */
    public final void notifyVerificationFailure(
            @NonNull ErrorType errorType,
            @NonNull OmidVerifications verifications,
            @NonNull AdError error) {
        // report the error to the error listener.
        this.errorListener.reportError(error);
        for (VerificationResource verification : verifications.resources) {
            for (TrackingEvent verificationNotExecuted : verification.trackingEvents) {
                if (verificationNotExecuted.type != TrackingEventType.verificationNotExecuted) {
                    continue;
                }
                String trackURL = verificationNotExecuted.url.replace(
                        "[REASON]", Integer.toString(errorType.code));

                this.environment.sendTracking(trackURL);
            }
        }
    }

    /**
     * Reads under stateLock so it sees the latest state set by applyMediaConfig.
     */
    @NonNull
    public OmidState getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }
}

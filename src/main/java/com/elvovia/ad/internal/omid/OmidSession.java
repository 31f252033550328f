/*
 * Holds the SDK objects that OmidManager.createSession built for one ad, along with its
 * verifications. finishSession ends the SDK session and passes any failure to the error reporter.
 * reportError sends an error back through the manager, which also fires the
 * verificationNotExecuted tracking with the resource-load reason.
 */
package com.elvovia.ad.internal.omid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.third_party.OmidVerifications;
import com.elvovia.ad.internal.util.Result;

public class OmidSession {
    // Implemented by OmidManager.
    public interface Listener {
    }

    @NonNull
    public final Object adSession;

    @NonNull
    public final Object adEvents;

    /**
     * Null unless the ad's creative type is MOVIE.
     */
    @Nullable
    public final Object mediaEvents;

    @NonNull
    public final OmidVerifications verifications;

    // Error reporter for unexpected errors.
    @NonNull
    public final AdContext errorReporter;

    /**
     * reportError casts this to OmidManager.
     */
    @NonNull
    public final Listener listener;

    public OmidSession(
            @NonNull Object adSession,
            @NonNull Object adEvents,
            @Nullable Object mediaEvents,
            @NonNull OmidVerifications verifications,
            @NonNull AdContext errorReporter,
            @NonNull Listener listener
    ) {
        this.adSession = adSession;
        this.adEvents = adEvents;
        this.mediaEvents = mediaEvents;
        this.verifications = verifications;
        this.errorReporter = errorReporter;
        this.listener = listener;
    }

    public final void finishSession() {
        Result result = OmidApi.invokeMethod(
                OmidApi.adSessionFinishMethod, void.class, adSession);
        // A failure to finish is only reported; the session objects are kept as they are.
        if (!result.success) {
            this.errorReporter.reportError(result.error);
        }
    }

    public final void reportError(@NonNull AdError error) {
        ((OmidManager) this.listener).reportError(error, this.verifications);
    }
}

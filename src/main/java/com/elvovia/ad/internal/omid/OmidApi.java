/*
 * Resolves the measurement SDK classes, enum constants and methods named below by reflection, so
 * the rest of the ad code can use them without a compile-time dependency. A static initializer
 * loads everything when the class is first initialized and fills the shared public static fields.
 * If any lookup fails, it clears all of them and sets `available` to false. Callers then go
 * through `invokeMethod`, which turns a missing method, a missing return class or a failed call
 * into a failed `Result` instead of throwing. Because unavailability leaves the `Method` fields
 * null, every wrapper call fails with `OMID_METHOD_NOT_FOUND` rather than crashing.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.ValueNotFoundException;
import com.elvovia.ad.internal.util.Result;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class OmidApi {
    /**
     * Class handles resolved in the static block. They are all non-null after a successful load
     * and all null after any failure, never a mix.
     */
    @Nullable
    public static Class<?> omidClass = null;
    @Nullable
    public static Class<?> partnerClass = null;
    @Nullable
    public static Class<?> verificationScriptResourceClass = null;
    @Nullable
    public static Class<?> adSessionContextClass = null;
    @Nullable
    public static Class<?> adSessionConfigurationClass = null;
    @Nullable
    public static Class<?> adSessionClass = null;
    @Nullable
    public static Class<?> adEventsClass = null;
    @Nullable
    public static Class<?> mediaEventsClass = null;
    @Nullable
    public static Class<?> creativeTypeClass = null;
    @Nullable
    public static Class<?> impressionTypeClass = null;
    @Nullable
    public static Class<?> ownerClass = null;
    @Nullable
    public static Class<?> friendlyObstructionPurposeClass = null;
    @Nullable
    public static Class<?> playerStateClass = null;
    @Nullable
    public static Class<?> interactionTypeClass = null;

    /**
     * Enum constants found by `findEnumConstant` and passed as arguments to the reflected factory
     * and event methods, for example as the creative type or the player state.
     */
    @Nullable
    public static Object nativeDisplayCreativeType = null;
    @Nullable
    public static Object videoCreativeType = null;
    @Nullable
    public static Object onePixelImpressionType = null;
    @Nullable
    public static Object viewableImpressionType = null;
    @Nullable
    public static Object otherImpressionType = null;
    @Nullable
    public static Object noneOwner = null;
    @Nullable
    public static Object nativeOwner = null;
    @Nullable
    public static Object otherObstructionPurpose = null;

    @Nullable
    public static Object collapsedPlayerState = null;
    @Nullable
    public static Object expandedPlayerState = null;

    @Nullable
    public static Object clickInteractionType = null;

    /**
     * Reflected methods shared by every caller. Static factories such as `createPartner` are
     * called with a null receiver, and instance methods such as `start` are called on an object
     * returned by an earlier factory call.
     */
    @Nullable
    public static Method getVersionMethod = null;
    @Nullable
    public static Method activateMethod = null;
    @Nullable
    public static Method createPartnerMethod = null;
    @Nullable
    public static Method createVerificationScriptResourceWithParametersMethod = null;
    @Nullable
    public static Method createVerificationScriptResourceWithoutParametersMethod = null;
    @Nullable
    public static Method createNativeAdSessionContextMethod = null;
    @Nullable
    public static Method createAdSessionConfigurationMethod = null;
    @Nullable
    public static Method createAdSessionMethod = null;
    @Nullable
    public static Method createAdEventsMethod = null;
    @Nullable
    public static Method createMediaEventsMethod = null;
    @Nullable
    public static Method registerAdViewMethod = null;
    @Nullable
    public static Method addFriendlyObstructionMethod = null;
    @Nullable
    public static Method adSessionStartMethod = null;
    @Nullable
    public static Method adSessionFinishMethod = null;
    @Nullable
    public static Method adEventsLoadedMethod = null;
    @Nullable
    public static Method impressionOccurredMethod = null;
    @Nullable
    public static Method mediaStartMethod = null;
    @Nullable
    public static Method firstQuartileMethod = null;
    @Nullable
    public static Method midpointMethod = null;
    @Nullable
    public static Method thirdQuartileMethod = null;
    @Nullable
    public static Method completeMethod = null;
    @Nullable
    public static Method pauseMethod = null;
    @Nullable
    public static Method resumeMethod = null;
    @Nullable
    public static Method bufferStartMethod = null;
    @Nullable
    public static Method bufferFinishMethod = null;
    @Nullable
    public static Method volumeChangeMethod = null;
    @Nullable
    public static Method playerStateChangeMethod = null;
    @Nullable
    public static Method adUserInteractionMethod = null;

    /**
     * True only when every class, enum constant and method in the static block resolved. It is
     * fixed for the life of the class once initialization finishes.
     */
    public static final boolean available;

    static {
        // A blank `static final` field cannot be assigned in both the `try` and the `catch`, so
        // the outcome is collected here and assigned once at the end.
        boolean availableTemp = true;
        try {
            // Classes are loaded before the constant and method lookups because those lookups take
            // these `Class` objects as receivers and parameter types.
            omidClass = Class.forName("com.iab.omid.library.linecorp1.Omid");
            partnerClass = Class.forName("com.iab.omid.library.linecorp1.adsession.Partner");
            verificationScriptResourceClass = Class.forName("com.iab.omid.library.linecorp1.adsession.VerificationScriptResource");
            adSessionContextClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionContext");
            adSessionConfigurationClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionConfiguration");
            adSessionClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSession");
            adEventsClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdEvents");
            mediaEventsClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.MediaEvents");
            creativeTypeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.CreativeType");
            impressionTypeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.ImpressionType");
            ownerClass = Class.forName("com.iab.omid.library.linecorp1.adsession.Owner");
            friendlyObstructionPurposeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.FriendlyObstructionPurpose");
            playerStateClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.PlayerState");
            interactionTypeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.InteractionType");

            // Each lookup throws `ValueNotFoundException` when no constant matches. That exception
            // falls into the catch below and marks the whole API unavailable.
            nativeDisplayCreativeType = findEnumConstant(creativeTypeClass, "nativeDisplay");
            videoCreativeType = findEnumConstant(creativeTypeClass, "video");
            onePixelImpressionType = findEnumConstant(impressionTypeClass, "onePixel");
            viewableImpressionType = findEnumConstant(impressionTypeClass, "viewable");
            otherImpressionType = findEnumConstant(impressionTypeClass, "other");
            noneOwner = findEnumConstant(ownerClass, "none");
            nativeOwner = findEnumConstant(ownerClass, "native");
            // Looked up only to make sure these constants exist.
            findEnumConstant(friendlyObstructionPurposeClass, "VIDEO_CONTROLS");
            findEnumConstant(friendlyObstructionPurposeClass, "NOT_VISIBLE");
            otherObstructionPurpose = findEnumConstant(friendlyObstructionPurposeClass, "OTHER");
            collapsedPlayerState = findEnumConstant(playerStateClass, "collapsed");
            expandedPlayerState = findEnumConstant(playerStateClass, "expanded");
            clickInteractionType = findEnumConstant(interactionTypeClass, "click");

            // `getMethod` only finds public methods and needs the exact parameter types. A
            // signature mismatch throws `NoSuchMethodException`, which also disables the API.
            getVersionMethod = omidClass.getMethod("getVersion");
            activateMethod = omidClass.getMethod("activate", Context.class);

            createPartnerMethod = partnerClass.getMethod(
                    "createPartner", String.class, String.class);
            createVerificationScriptResourceWithParametersMethod = verificationScriptResourceClass.getMethod(
                    "createVerificationScriptResourceWithParameters", String.class, URL.class, String.class);
            createVerificationScriptResourceWithoutParametersMethod = verificationScriptResourceClass.getMethod(
                    "createVerificationScriptResourceWithoutParameters", URL.class);

            // The parameter list must match the SDK signature exactly: a partner, a string, a
            // `List` and two more strings.
            createNativeAdSessionContextMethod = adSessionContextClass.getMethod(
                    "createNativeAdSessionContext",
                    partnerClass,
                    String.class,
                    List.class,
                    String.class,
                    String.class);
            // `ownerClass` appears twice because both the impression owner and the video events
            // owner take an `Owner` value. The final `boolean` is the primitive type, not
            // `Boolean`.
            createAdSessionConfigurationMethod = adSessionConfigurationClass.getMethod(
                    "createAdSessionConfiguration",
                    creativeTypeClass,
                    impressionTypeClass,
                    ownerClass,
                    ownerClass,
                    boolean.class);
            createAdSessionMethod = adSessionClass.getMethod(
                    "createAdSession",
                    adSessionConfigurationClass,
                    adSessionContextClass);
            createAdEventsMethod = adEventsClass.getMethod(
                    "createAdEvents", adSessionClass);
            createMediaEventsMethod = mediaEventsClass.getMethod(
                    "createMediaEvents", adSessionClass);
            registerAdViewMethod = adSessionClass.getMethod(
                    "registerAdView", View.class);
            addFriendlyObstructionMethod = adSessionClass.getMethod(
                    "addFriendlyObstruction", View.class, friendlyObstructionPurposeClass, String.class);
            adSessionStartMethod = adSessionClass.getMethod("start");
            adSessionFinishMethod = adSessionClass.getMethod("finish");
            adEventsLoadedMethod = adEventsClass.getMethod("loaded");
            impressionOccurredMethod = adEventsClass.getMethod("impressionOccurred");
            // The two `float` arguments are primitives, so callers must pass values that can be
            // unboxed to `float`.
            mediaStartMethod = mediaEventsClass.getMethod("start", float.class, float.class);
            firstQuartileMethod = mediaEventsClass.getMethod("firstQuartile");
            midpointMethod = mediaEventsClass.getMethod("midpoint");
            thirdQuartileMethod = mediaEventsClass.getMethod("thirdQuartile");
            completeMethod = mediaEventsClass.getMethod("complete");
            pauseMethod = mediaEventsClass.getMethod("pause");
            resumeMethod = mediaEventsClass.getMethod("resume");
            bufferStartMethod = mediaEventsClass.getMethod("bufferStart");
            bufferFinishMethod = mediaEventsClass.getMethod("bufferFinish");
            // The result is not stored. The call only requires the method to exist, so a missing
            // `skipped` still makes the whole setup fail.
            mediaEventsClass.getMethod("skipped");
            volumeChangeMethod = mediaEventsClass.getMethod("volumeChange", float.class);
            playerStateChangeMethod = mediaEventsClass.getMethod("playerStateChange", playerStateClass);
            adUserInteractionMethod = mediaEventsClass.getMethod("adUserInteraction", interactionTypeClass);
        }
        catch (Exception e) {
            // Fields set before the failing step are cleared here, so other code never sees a
            // partly loaded set of references.
            omidClass = null;
            partnerClass = null;
            verificationScriptResourceClass = null;
            adSessionContextClass = null;
            adSessionConfigurationClass = null;
            adSessionClass = null;
            adEventsClass = null;
            mediaEventsClass = null;
            creativeTypeClass = null;
            impressionTypeClass = null;
            ownerClass = null;
            friendlyObstructionPurposeClass = null;
            playerStateClass = null;
            interactionTypeClass = null;

            nativeDisplayCreativeType = null;
            videoCreativeType = null;
            onePixelImpressionType = null;
            viewableImpressionType = null;
            otherImpressionType = null;
            noneOwner = null;
            nativeOwner = null;
            otherObstructionPurpose = null;
            collapsedPlayerState = null;
            expandedPlayerState = null;
            clickInteractionType = null;

            getVersionMethod = null;
            activateMethod = null;

            createPartnerMethod = null;
            createVerificationScriptResourceWithParametersMethod = null;
            createVerificationScriptResourceWithoutParametersMethod = null;
            createNativeAdSessionContextMethod = null;
            createAdSessionConfigurationMethod = null;
            createAdSessionMethod = null;
            createAdEventsMethod = null;
            createMediaEventsMethod = null;
            registerAdViewMethod = null;
            addFriendlyObstructionMethod = null;
            adSessionStartMethod = null;
            adSessionFinishMethod = null;
            adEventsLoadedMethod = null;
            impressionOccurredMethod = null;
            mediaStartMethod = null;
            firstQuartileMethod = null;
            midpointMethod = null;
            thirdQuartileMethod = null;
            completeMethod = null;
            pauseMethod = null;
            resumeMethod = null;
            bufferStartMethod = null;
            bufferFinishMethod = null;
            volumeChangeMethod = null;
            playerStateChangeMethod = null;
            adUserInteractionMethod = null;

            // Any `Exception` from loading classes, finding constants or looking up methods ends
            // here.
            availableTemp = false;
        }
        available = availableTemp;
    }

    @NonNull
    public static Result<Void> invokePlayerStateChange(@NonNull Object mediaEvents,
            @NonNull Object playerState) {
        // `Void.TYPE` works as the value class because a void method returns null through
        // `invoke`, and `cast(null)` returns null. A successful call therefore yields a success
        // holding null.
        return invokeMethod(playerStateChangeMethod, Void.TYPE, mediaEvents, playerState);
    }

    @NonNull
    public static Result<?> invokeCreateAdSessionConfiguration(
            @NonNull Object creativeType, @NonNull Object impressionType,
            @NonNull Object impressionOwner, @NonNull Object videoEventsOwner,
            boolean isolateVerificationScripts) {
        // The receiver is null because the factory is static. The `boolean` is boxed into the
        // varargs array and unboxed again by `invoke`. If the API is unavailable, the null method
        // is checked first, so the error is `OMID_METHOD_NOT_FOUND` and not
        // `OMID_RETURN_TYPE_CLASS_NOT_FOUND`.
        return invokeMethod(
                createAdSessionConfigurationMethod,
                adSessionConfigurationClass,
                null,
                creativeType,
                impressionType,
                impressionOwner,
                videoEventsOwner,
                isolateVerificationScripts);
    }

    /**
     * Calls a reflected method and checks the returned value against `valueClass`. Pass a null
     * receiver for static methods. The checks run in a fixed order: method, then value class, then
     * the call itself.
     */
    @NonNull
    public static <T> Result<T> invokeMethod(
            @Nullable Method method, @Nullable Class<T> valueClass, @Nullable Object receiver,
            @Nullable Object... args) {
        Result<T> result;
        // A null method means the API is unavailable or the field was never resolved. Reporting it
        // as a failure lets callers skip checking `available` first.
        if (method == null) {
            result = Result.failure(new AdError(ErrorCode.OMID_METHOD_NOT_FOUND));
        } else if (valueClass == null) {
            result = Result.failure(new AdError(ErrorCode.OMID_RETURN_TYPE_CLASS_NOT_FOUND));
        } else {
            try {
                // `cast` throws `ClassCastException` when the returned object is not an instance
                // of `valueClass`. For example, calling a factory with the wrong expected class
                // ends in the catch instead of returning a mistyped value.
                result = Result.success(valueClass.cast(method.invoke(receiver, args)));
            }
            catch (Exception e) {
                // This catches `InvocationTargetException` from the SDK method,
                // `IllegalArgumentException` from mismatched arguments, `ClassCastException` from
                // the cast and others. The cause is kept on the `AdError`.
                result = Result.failure(new AdError(ErrorCode.OMID_METHOD_INVOCATION_EXCEPTION, e));
            }
        }
        return result;
    }

    /**
     * Matches a constant by its `toString()` value, not by `name()`. The `name` argument must
     * therefore equal the string form the enum reports, and the first constant that matches is
     * returned.
     */
    @NonNull
    public static Object findEnumConstant(
            @NonNull Class<?> enumClass, @NonNull String name) throws ValueNotFoundException {
        // `getEnumConstants` returns null for a class that is not an enum. The loop then throws
        // `NullPointerException`, which the static block's catch also absorbs.
        for(Object v : enumClass.getEnumConstants()) {
            if(v.toString().equals(name))
                return v;
        }
        // This is reached only when no constant's string form equals `name`. The missing name
        // travels with the exception so the failure can be traced.
        throw new ValueNotFoundException(ErrorCode.OMID_ENUM_UNKNOWN_VALUE, name);
    }
}

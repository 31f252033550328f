package jp.tjkapp.adfurikunsdk.moviereward;

/** The info of a native ad of NativeAdWorker's loaded ad. */
public class AdfurikunMovieNativeAdInfo extends AdfurikunNativeAdInfo {
    public AdfurikunMovieNativeAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId) {
        super(worker, adNetworkKey, slotId);
    }

    public AdfurikunMovieNativeAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId, AdMobParts adMobParts) {
        super(worker, adNetworkKey, slotId, adMobParts);
    }
}

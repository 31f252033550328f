package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What a view ad object tells of its loaded ad: the worker and network that loaded it, the
 * network's unit or slot, whether it is a movie or an image, and for AdMob native ads their parts.
 * The banner, rectangle and movie native infos are its kinds. It is Java so that Kotlin reads its
 * getters both as properties and as calls.
 */
public class AdfurikunNativeAdInfo {
    private final AdNetworkWorkerCommon worker;
    private final String adNetworkKey;
    private final String slotId;
    private final AdMobParts adMobParts;
    private String mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name();

    public AdfurikunNativeAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId) {
        this(worker, adNetworkKey, slotId, null);
    }

    public AdfurikunNativeAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId, AdMobParts adMobParts) {
        this.worker = worker;
        this.adNetworkKey = adNetworkKey;
        this.slotId = slotId;
        this.adMobParts = adMobParts;
    }

    public AdNetworkWorkerCommon getWorker() {
        return worker;
    }

    public String getAdNetworkKey() {
        return adNetworkKey;
    }

    public String getSlotId() {
        return slotId;
    }

    public AdMobParts getAdMobParts() {
        return adMobParts;
    }

    /** MediaType.Movie or MediaType.Image, by name. */
    public String getMediaTypeStatus() {
        return mediaTypeStatus;
    }

    public void setMediaTypeStatus(String mediaTypeStatus) {
        this.mediaTypeStatus = mediaTypeStatus;
    }
}

/*
 * Banner kind of the loaded-ad info: AdfurikunBanner's listeners get only infos of this class, and
 * any other kind reaches them as null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/** The info of a banner's loaded ad. */
public class AdfurikunBannerAdInfo extends AdfurikunNativeAdInfo {
    public AdfurikunBannerAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId) {
        super(worker, adNetworkKey, slotId);
    }

    public AdfurikunBannerAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId, AdMobParts adMobParts) {
        super(worker, adNetworkKey, slotId, adMobParts);
    }
}

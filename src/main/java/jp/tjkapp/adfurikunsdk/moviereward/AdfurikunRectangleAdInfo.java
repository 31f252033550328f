/*
 * Rectangle kind of the loaded-ad info: AdfurikunRectangle copies any other kind into one, keeping
 * the worker, network key, slot id, AdMob parts and media type.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/** The info of a rectangle's loaded ad. */
public class AdfurikunRectangleAdInfo extends AdfurikunNativeAdInfo {
    public AdfurikunRectangleAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId) {
        super(worker, adNetworkKey, slotId);
    }

    public AdfurikunRectangleAdInfo(AdNetworkWorkerCommon worker, String adNetworkKey, String slotId, AdMobParts adMobParts) {
        super(worker, adNetworkKey, slotId, adMobParts);
    }
}

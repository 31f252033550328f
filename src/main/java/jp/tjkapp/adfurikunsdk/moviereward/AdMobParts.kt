package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The parts of a loaded AdMob native ad, for an app that lays them out itself.
 */
class AdMobParts(val worker: AdNetworkWorkerCommon, val nativeAd: UnifiedNativeAd) {
    val headline: String? get() = nativeAd.headline
    val body: String? get() = nativeAd.body
    val advertiser: String? get() = nativeAd.advertiser
    val callToAction: String? get() = nativeAd.callToAction
}

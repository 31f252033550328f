package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The base of a worker that serves its network's native ad to the rectangle or the native ad object (isNativeAd).
 */
abstract class NativeAdWorker : ViewAdWorker()

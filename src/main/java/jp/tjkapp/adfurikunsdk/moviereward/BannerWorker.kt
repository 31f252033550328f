package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The base of a banner network's worker: its view is a banner.
 */
abstract class BannerWorker : ViewAdWorker()

package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The base of a rectangle network's worker: its view is a 300x250 rectangle.
 */
abstract class RectangleWorker : ViewAdWorker()

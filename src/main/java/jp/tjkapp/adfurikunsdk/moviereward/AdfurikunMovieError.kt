package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Why an ad could not be loaded or played.
 */
class AdfurikunMovieError(val errorType: MovieErrorType) {
    val errorCode: Int get() = errorType.code

    enum class MovieErrorType(val code: Int) {
        NO_NETWORK(1),
        INVALID_APP_ID(2),
        NO_AD(3),
        PLAYER_ITEM_LOAD_FAILURE(4),
        PLAYER_ITEM_PLAY_FAILURE(5),
        OTHER_ERROR(99)
    }
}

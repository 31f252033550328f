package jp.tjkapp.adfurikunsdk.moviereward

/**
 * User attributes that an app sets and the networks are told.
 */
object AdfurikunMovieOptions {
    private var commonUserAge = 0
    private var hasUserConsent = false

    /** The user's age; 0 or less when unknown. */
    @JvmStatic
    fun getCommonUserAge(): Int = commonUserAge

    @JvmStatic
    fun setCommonUserAge(age: Int) {
        commonUserAge = age
    }

    @JvmStatic
    fun getHasUserConsent(): Boolean = hasUserConsent

    @JvmStatic
    fun setHasUserConsent(consent: Boolean) {
        hasUserConsent = consent
    }
}

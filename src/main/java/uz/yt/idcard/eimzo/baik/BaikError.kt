package uz.yt.idcard.eimzo.baik

// region Error codes

/**
 * Stable error identifiers carried by [BaikTokenException].
 */
object BaikError {
    /**
     * Callers match on these string values, so changing one changes the identifier every
     * BaikTokenException carries.
     */
    const val NO_PERMISSION = "no_permission"

    const val NO_CERTIFICATE = "no_certificate"

    const val NOT_FOUND = "not_found"

    /** The supplied PIN was rejected. */
    const val WRONG_PIN = "wrong_pin"

    /** The token has used all authentication attempts and is locked. */
    const val LOCKED = "locked"

    /** The operation requires an open session and none exists. */
    const val NO_SESSION = "no_session"

    /** A transport or protocol failure while talking to the token. */
    const val IO = "io"
}

// endregion

package uz.yt.idcard.eimzo.usb

/** A USB token error: one of UsbTokenManager's codes and, for a wrong PIN, the tries left. */
class UsbTokenException(
    val code: String,
    message: String?,
    val triesRemaining: Int? = null,
) : Exception(message ?: code)

package uz.yt.idcard.eimzo.baik

/** A token error carrying a channel error code and, optionally, the remaining attempts. */
class BaikTokenException(
  val code: String,
  message: String? = null,
  val attemptsLeft: Int? = null,
) : Exception(message ?: code)

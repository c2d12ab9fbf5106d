/*
 * Formats the whole array in one joinToString pass; an empty array gives an empty string.
 */
package uz.yt.idcard.eimzo.usb

/** Upper-case hex of bytes, two characters a byte: 0x0A 0xFF gives "0AFF". */
object Hex {
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}

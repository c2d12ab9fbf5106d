package uz.yt.idcard.eimzo.baik

import kotlin.math.min

/**
 * Client for the BAIK token over USB HID.
 *
 * The device speaks a framing protocol of its own on top of raw USB HID:
 *  * a message is split into **60-byte** chunks, each sent as its own
 *    **64-byte** report;
 *  * each report starts with a 4-byte header — *total chunks*, *chunk size*
 *    (two bytes, little-endian) and a *1-based counter* — followed by up to
 *    60 payload bytes;
 *  * every chunk must be answered with an acknowledgement report.
 *
 * Commands (`CONTROL`, `SESSION`, `SIGN`, …) and their response codes are
 * defined in the companion object.
 */
class BaikToken(private val hid: BaikUsbHid) {
    // region: Connection and session
    @Throws(BaikTokenException::class)
    fun connect() = hid.connect()

    fun disconnect() = hid.disconnect()

    /** The serial number the USB transport reports for the attached token. */
    val deviceSerial: String?
        get() = hid.deviceSerial
    // endregion

    // region: Device information
    /** The token's reported state — whether a session or key pair exists. */
    val state: State
        @Throws(BaikTokenException::class)
        get() {
            val (rsp, data) = exchange(CMD_CONTROL, byteArrayOf(CTL_STATE))
            // Bytes 0–5 are read, so fewer than six fails. Byte 2 is not used.
            if (rsp != RSP_CONTROL || data.size < 6) {
                throw BaikTokenException(BaikError.IO, "Bad state response: $rsp")
            }
            return State(
                hasSession = data[0] > 0,
                hasKeyPair = data[1] > 0,
                hasUserData = data[3] > 0,
                maxTries = data[4].toInt() and 0xFF,
                remainingTries = data[5].toInt() and 0xFF,
            )
        }

    /** Opens an authorized session for the given PIN. */
    @Throws(BaikTokenException::class)
    fun createSession(pin: String) {
        val data = ByteArray(pin.length) { pin[it].code.toByte() }
        val (rsp, rspData) = exchange(CMD_SESSION, data)
        // Status 1 means the session opened and 2 means locked. Any other reply, including an
        // unexpected code, is reported as a wrong PIN.
        if (rsp == RSP_SESSION && rspData.isNotEmpty() && rspData[0].toInt() == 1) return
        if (rsp == RSP_SESSION && rspData.isNotEmpty() && rspData[0].toInt() == 2) {
            throw BaikTokenException(BaikError.LOCKED)
        }
        // Reading the remaining tries is a second exchange. If it fails, the WRONG_PIN error is
        // still thrown, just without a count.
        val remaining = runCatching { state.remainingTries }.getOrNull()
        throw BaikTokenException(BaikError.WRONG_PIN, attemptsLeft = remaining)
    }

    /** Closes the open session. Never raises. */
    fun closeSession() {
        // Failures are swallowed so this can run during cleanup after another error.
        runCatching { exchange(CMD_CONTROL, byteArrayOf(CTL_CLOSE_SESSION)) }
    }

    /** The device's serial number, or null when it could not be read. */
    fun serialNumber(): String? {
        val (rsp, data) = runCatching { exchange(CMD_CONTROL, byteArrayOf(CTL_SERIAL)) }
            .getOrNull() ?: return null
        if (rsp != RSP_CONTROL) return null
        // For example, bytes 0x0A 0xFF give "0AFF".
        return data.joinToString("") { "%02X".format(it) }
    }
    // endregion

    // region: Keys
    /** The token's public-key block; requires an open session. */
    @Throws(BaikTokenException::class)
    fun publicKey(): ByteArray {
        val (rsp, data) = exchange(CMD_PUBLIC_KEY, ByteArray(0))
        return when (rsp) {
            RSP_PUBLIC_KEY -> data
            RSP_NO_SESSION -> throw BaikTokenException(BaikError.NO_SESSION)
            else -> throw BaikTokenException(BaikError.IO, "Bad public key response: $rsp")
        }
    }
    // endregion

    // region: Token data
    /** Size in bytes of one user-data [sector], or 0 when not allocated. */
    @Throws(BaikTokenException::class)
    fun sectorSize(sector: Int): Int {
        val (rsp, data) = exchange(CMD_CONTROL, byteArrayOf(CTL_SECTOR_SIZE, sector.toByte()))
        // A short or unexpected reply yields 0, the same as an unallocated sector.
        if (rsp != RSP_CONTROL || data.size < 4) return 0
        // Little-endian 32-bit value, for example 00 04 00 00 gives 1024.
        return (data[0].toInt() and 0xFF) or
            ((data[1].toInt() and 0xFF) shl 8) or
            ((data[2].toInt() and 0xFF) shl 16) or
            ((data[3].toInt() and 0xFF) shl 24)
    }

    /** Reads a whole user-data [sector]. */
    @Throws(BaikTokenException::class)
    fun readSector(sector: Int): ByteArray {
        val (rsp, data) = exchange(CMD_READ_SECTOR, byteArrayOf(sector.toByte()))
        return when (rsp) {
            RSP_PUBLIC_KEY, RSP_SECTOR -> data
            RSP_NO_SESSION -> throw BaikTokenException(BaikError.NO_SESSION)
            else -> throw BaikTokenException(BaikError.IO, "Bad sector response: $rsp")
        }
    }
    // endregion

    // region: Signing
    /**
     * Signs [digest] on the token.
     *
     * The digest is framed as its raw bytes, prefixed with its length, and the
     * token signs it as given. When the token returns a zero signature
     * component the request is retried, up to [SIGN_ATTEMPTS] times.
     *
     * @return the signature components, each left-padded to 64 hex characters.
     */
    @Throws(BaikTokenException::class)
    fun sign(digest: ByteArray): Signature {
        val data = ByteArray(digest.size + 1)
        // The length prefix is one byte.
        data[0] = digest.size.toByte()
        digest.copyInto(data, destinationOffset = 1)

        // Every attempt resends the same framed bytes.
        repeat(SIGN_ATTEMPTS) {
            val (rsp, rspData) = exchange(CMD_SIGN, data)
            if (rsp == RSP_NO_SESSION) throw BaikTokenException(BaikError.NO_SESSION)
            if (rsp != RSP_SIGNATURE) {
                throw BaikTokenException(BaikError.IO, "Bad signature response: $rsp")
            }
            // The reply is ASCII text with r on the first line and s on the second. Further lines
            // are ignored.
            val parts = String(rspData, Charsets.US_ASCII).split("\n")
            val r = parts.getOrNull(0)?.let(::component)
            val s = parts.getOrNull(1)?.let(::component)
            if (r == null || s == null) throw BaikTokenException(BaikError.IO, "Bad signature format")
            // Components are already padded here, so zero means all 64 characters are '0'.
            if (!isZero(r) && !isZero(s)) return Signature(r, s)
            // A zero component triggers a repeat of the request.
        }
        throw BaikTokenException(BaikError.IO, "The token returned a zero signature component")
    }

    /** A signature as two hex components. */
    data class Signature(val r: String, val s: String) {
        /** The concatenated wire form `S ‖ R`. */
        fun toWireHex(): String = s + r
    }

    /**
     * Normalizes one signature component: leading and trailing whitespace and
     * control characters are stripped, after which the value must be
     * non-empty and at most 64 hexadecimal characters. Shorter values are
     * left-padded with zeros to 64 characters.
     */
    private fun component(raw: String): String? {
        fun strippable(ch: Char) = ch.isWhitespace() || ch.isISOControl()
        var start = 0
        var end = raw.length - 1
        // Input that is entirely whitespace or control characters leaves an empty value, which is
        // rejected below.
        while (start <= end && strippable(raw[start])) start++
        while (end >= start && strippable(raw[end])) end--
        val value = raw.substring(start, end + 1).uppercase()
        if (value.isEmpty() || value.length > 64) return null
        // Lowercase hex is accepted because of the uppercase() call above.
        if (value.any { it !in '0'..'9' && it !in 'A'..'F' }) return null
        // For example, "1a" becomes 62 zeros followed by "1A".
        return value.padStart(64, '0')
    }

    private fun isZero(hex: String) = hex.all { it == '0' }
    // endregion

    // region: Transport
    /** Sends a command and reads its full response. */
    @Throws(BaikTokenException::class)
    private fun exchange(command: Byte, payload: ByteArray): Pair<Int, ByteArray> {
        // The full response is read before returning, so a new command never starts while an older
        // reply is pending.
        send(command, payload)
        return receive()
    }

    /** Frames [payload] into 60-byte chunks and writes each as a 64-byte report. */
    @Throws(BaikTokenException::class)
    private fun send(command: Byte, payload: ByteArray) {
        // An empty payload still sends one report with a zero-size chunk, so the command itself
        // reaches the device.
        val chunks = if (payload.isEmpty()) {
            listOf(ByteArray(0))
        } else {
            // For example, a 130-byte payload becomes chunks of 60, 60 and 10 bytes.
            payload.toList().chunked(CHUNK).map { it.toByteArray() }
        }
        chunks.forEachIndexed { index, chunk ->
            val report = ByteArray(64)
            // The chunk total and counter are single bytes, so one message holds at most 255
            // chunks (15,300 bytes) before they wrap.
            report[0] = chunks.size.toByte()
            report[1] = (chunk.size and 0xFF).toByte()
            report[2] = ((chunk.size shr 8) and 0xFF).toByte()
            report[3] = (index + 1).toByte()
            chunk.copyInto(report, destinationOffset = 4)

            if (!hid.write(command, report)) throw BaikTokenException(BaikError.IO, "Write failed")
            // Each chunk must be acknowledged before the next is written. Waiting longer than
            // TIMEOUT_MS aborts the whole send.
            val (ackRsp, ackData) = hid.read(TIMEOUT_MS)
                ?: throw BaikTokenException(BaikError.IO, "No acknowledgement")
            checkAck(ackRsp.toInt() and 0xFF, ackData)
        }
    }

    private fun checkAck(rsp: Int, data: ByteArray) {
        if (rsp == RSP_NO_SESSION) throw BaikTokenException(BaikError.NO_SESSION)
        // Code 5 is accepted unless byte 4 is 1, in which case byte 5 picks the error text.
        if (rsp == 5) {
            if (data.size > 5 && data[4].toInt() == 1) {
                throw BaikTokenException(
                    BaikError.IO,
                    when (data[5].toInt()) {
                        1 -> "Token not initialized"
                        2 -> "Invalid sector"
                        else -> "General error"
                    },
                )
            }
            return
        }
        // Any other acknowledgement with nonzero bytes 0 and 3 is reported as busy.
        if (data.size > 3 && data[0].toInt() != 0 && data[3].toInt() != 0) {
            throw BaikTokenException(BaikError.IO, "Device busy")
        }
    }

    /** Reads reports until the whole response has arrived. */
    @Throws(BaikTokenException::class)
    private fun receive(): Pair<Int, ByteArray> {
        var rsp = 0
        val data = mutableListOf<Byte>()
        var totalChunks = 0
        var counter = 0
        do {
            val (r, report) = hid.read(TIMEOUT_MS)
                ?: throw BaikTokenException(BaikError.IO, "Timed out waiting for a response")
            // Masked to 0–255 so it compares correctly with the RSP_ constants.
            rsp = r.toInt() and 0xFF
            val count = payloadLength(report)
            totalChunks = report[0].toInt() and 0xFF
            counter = report[3].toInt() and 0xFF
            // min() keeps a declared length larger than the report from reading past its end.
            for (i in 4 until min(4 + count, report.size)) data.add(report[i])
        } while (counter < totalChunks)
        return rsp to data.toByteArray()
    }

    private fun payloadLength(report: ByteArray): Int {
        val bySize = report[2].toInt() and 0xFF
        // The length comes from byte 2 when it is 1–60, otherwise from byte 1. Either way, copying
        // is still clipped to the report size.
        return if (bySize in 1 until 61) bySize else (report[1].toInt() and 0xFF)
    }
    // endregion

    data class State(
        val hasSession: Boolean,
        val hasKeyPair: Boolean,
        val hasUserData: Boolean,
        val maxTries: Int,
        val remainingTries: Int,
    )

    companion object {
        private const val CHUNK = 60
        /**
         * This limit applies to each report read, not to the whole exchange.
         */
        private const val TIMEOUT_MS = 60_000
        /** Attempts made before a persistent zero component is treated as failure. */
        private const val SIGN_ATTEMPTS = 3

        private const val CMD_SESSION: Byte = 0x10
        private const val CMD_SIGN: Byte = 0x02
        private const val CMD_PUBLIC_KEY: Byte = 0x03
        private const val CMD_READ_SECTOR: Byte = 0x09
        private const val CMD_CONTROL: Byte = 0x13
        private const val CTL_STATE: Byte = 0x01
        private const val CTL_SERIAL: Byte = 0x05
        private const val CTL_CLOSE_SESSION: Byte = 0x03
        private const val CTL_SECTOR_SIZE: Byte = 0x0C

        private const val RSP_SIGNATURE = 0x07
        private const val RSP_PUBLIC_KEY = 0x08
        private const val RSP_SESSION = 0x11
        private const val RSP_SECTOR = 0x0A
        private const val RSP_CONTROL = 0x14
        private const val RSP_NO_SESSION = 0x12
    }
}

/*
 * Runs one E-IMZO token request at a time through a USB reader. sign or read stores its callback,
 * PIN and hash in fields, then start builds an FTReader that is given this handler. The handler
 * opens the reader when a device message arrives, and processCard powers the slot, checks the
 * applet, reads files, validates the PIN and then signs or returns card info. The public calls and
 * the handler share the pending callbacks, readerName, job and findRetries. Each callback is
 * detached by drain or drainRead before it is invoked, so a later message cannot reach it again.
 */
package uz.yt.idcard.eimzo.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.zenlevex.readerScheme.FTException
import com.zenlevex.readerScheme.FTReader
import java.io.ByteArrayOutputStream
import java.util.concurrent.locks.ReentrantLock
import uz.yt.idcard.applet.android.EImzoAppletFactory
import uz.yt.idcard.applet.android.dto.FileType
import uz.yt.idcard.applet.android.dto.State
import uz.yt.idcard.applet.android.exception.InvalidUserPINException
import uz.yt.idcard.eimzo.ftoken.FTCardChannel

/**
 * Feitian USB token bilan E-IMZO o'qish va imzolash. [sign]/[read] chaqiriladi;
 * USB ruxsati va karta ulanishini handler kutadi. [release] o'quvchini yopadi.
 */
class UsbTokenManager(private val context: Context) {

    /**
     * Both fields are hex strings produced by Hex.encode.
     */
    data class UsbSignResult(val serialNumber: String, val signature: String)
    /**
     * x500Name holds the raw file bytes. validity is hex, and hardwareId is hex or an empty string
     * when the card gives no hardware UID.
     */
    data class UsbCardInfo(
        val serialNumber: String,
        val hardwareId: String,
        val x500Name: ByteArray,
        val validity: String
    )

    /** Token sessiyasida qaysi operatsiya kutilmoqda — sign yoki read. */
    private enum class Job { SIGN, READ }

    /**
     * processCard only uses tryLock, so a card signal that overlaps a running session puts its
     * callback back instead of starting a second session.
     */
    private val lock = ReentrantLock()

    /**
     * Runs on the main looper and receives the messages of whichever FTReader start created last.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                16 -> {
                    // USB ruxsati haqidagi xabardan keyin o'quvchi qayta qidiriladi.
                    val state = msg.obj as? String
                    // A retry happens only while a request waits, no reader is open yet and fewer
                    // than MAX_FIND_RETRIES (3) retries were made. sign and read reset the
                    // counter, so each request gets at most three extra readerFind calls.
                    if (state != null && state.contains("USB_PERMISSION") &&
                        (pending != null || pendingRead != null) && readerName == null && findRetries < MAX_FIND_RETRIES) {
                        findRetries++
                        try {
                            ftReader?.readerFind()
                        } catch (ignored: FTException) {
                        }
                    }
                }
                17 -> {
                    val device = msg.obj as? UsbDevice ?: return
                    val name = device.deviceName ?: return
                    try {
                        // The name is stored before readerOpen, so processCard, release and the
                        // next start can use it even if opening throws.
                        readerName = name
                        ftReader?.readerOpen(name)
                        // status stays null if the slot query throws, and then no session starts
                        // from this message.
                        var status: Int? = null
                        try {
                            status = ftReader?.readerGetSlotStatus(name, slotIndex)
                        } catch (ignored: FTException) {
                        }
                        if (status != null && status != 2) {
                            processCard()
                        }
                    } catch (e: FTException) {
                        drain()?.invoke(Result.failure(e))
                        drainRead()?.invoke(Result.failure(e))
                    }
                }
                18 -> {
                    // A detach fails whichever request is waiting, with the DETACHED code.
                    val ex = UsbTokenException(DETACHED, "USB token uzildi")
                    drain()?.invoke(Result.failure(ex))
                    drainRead()?.invoke(Result.failure(ex))
                }
                else -> {
                    // 0x100 biti o'rnatilgan xabar karta signali sifatida qabul qilinadi.
                    if (msg.what and 0x100 == 0x100) processCard()
                }
            }
        }
    }

    private var ftReader: FTReader? = null
    /**
     * A non-null pending or pendingRead means a request is in flight. sign and read check both
     * before accepting work.
     */
    private var pending: ((Result<UsbSignResult>) -> Unit)? = null
    private var pendingRead: ((Result<UsbCardInfo>) -> Unit)? = null
    /**
     * pendingPin and pendingSaHashRev are cleared in processCard's outer finally on every path.
     */
    private var pendingPin: String? = null
    private var pendingSaHashRev: ByteArray? = null
    private var readerName: String? = null
    private var slotIndex: Int = 0
    private var findRetries = 0
    /**
     * Selects which callback processCard drains, so a stale callback of the other kind is left
     * alone.
     */
    private var job = Job.SIGN

    /**
     * Reads and clears the callback in one step.
     */
    private fun drain(): ((Result<UsbSignResult>) -> Unit)? {
        val cb = pending
        pending = null
        return cb
    }

    /**
     * Kartani o'qiydi (imzolamaydi): serial, hardwareId, x500 va validity, PIN tekshiruvi bilan.
     */
    fun read(pin: String, onResult: (Result<UsbCardInfo>) -> Unit) {
        // Rejects the new request with BUSY without touching the state of the running one.
        if (pending != null || pendingRead != null) {
            onResult(Result.failure(UsbTokenException(BUSY, "Token band")))
            return
        }
        job = Job.READ
        pendingRead = onResult
        pendingPin = pin
        findRetries = 0
        start { drainRead()?.invoke(Result.failure(it)) }
    }

    private fun drainRead(): ((Result<UsbCardInfo>) -> Unit)? {
        val cb = pendingRead
        pendingRead = null
        return cb
    }

    /**
     * Closes any earlier reader and clears readerName so the handler's retry condition can hold,
     * then creates a fresh FTReader for every request.
     */
    private fun start(onStartFailure: (Exception) -> Unit) {
        try {
            readerName?.let { name -> runCatching { ftReader?.readerClose(name) } }
            readerName = null
            val fr = FTReader(context, handler, 0)
            ftReader = fr
            fr.readerFind()
        } catch (e: FTException) {
            // The failure reaches the callback only when no attached device has a vendor id in
            // FEITIAN_VENDOR_IDS. Otherwise the request stays pending and waits for handler
            // messages.
            if (!isFeitianTokenAttached()) {
                onStartFailure(UsbTokenException(NOT_FOUND, "USB token topilmadi: ${e.message}"))
            }
        }
    }

    /**
     * Hash'ni token bilan imzolaydi. [onResult] bir marta chaqiriladi.
     */
    fun sign(saHashRev: ByteArray, pin: String, onResult: (Result<UsbSignResult>) -> Unit) {
        if (pending != null || pendingRead != null) {
            onResult(Result.failure(UsbTokenException(BUSY, "Imzolash allaqachon ketmoqda")))
            return
        }
        job = Job.SIGN
        pending = onResult
        pendingPin = pin
        pendingSaHashRev = saHashRev
        findRetries = 0
        start { drain()?.invoke(Result.failure(it)) }
    }

    /**
     * Example: for a SIGN job, drain takes pending and readCb stays null. If another session holds
     * the lock, pending is restored and this signal is dropped.
     */
    private fun processCard() {
        // Joriy operatsiyaga mos kutilayotgan natijani olamiz.
        val signCb = if (job == Job.SIGN) drain() else null
        val readCb = if (job == Job.READ) drainRead() else null
        if (signCb == null && readCb == null) return
        // Sessiya band bo'lsa, natija qayta kutishga qaytariladi.
        if (!lock.tryLock()) {
            if (signCb != null) pending = signCb
            if (readCb != null) pendingRead = readCb
            return
        }
        try {
            // This return leaves through the outer finally, which still clears the PIN and hash
            // and unlocks.
            val name = readerName ?: run {
                val ex = UsbTokenException(NOT_FOUND, "USB token topilmadi")
                signCb?.invoke(Result.failure(ex)); readCb?.invoke(Result.failure(ex))
                return
            }
            var ch: FTCardChannel? = null
            try {
                ftReader?.readerPowerOn(name, slotIndex)
                // readerPowerOn is skipped silently when ftReader is null, so the null check after
                // it turns that case into NOT_FOUND.
                val fr = ftReader ?: throw UsbTokenException(NOT_FOUND, "USB token topilmadi")
                ch = FTCardChannel(fr, name, slotIndex)
                val factory = EImzoAppletFactory()
                val applet = factory.get(ch)
                // Any state other than PERSONALIZED ends the session before any file is read.
                if (applet.appletStateInfo.state != State.PERSONALIZED) {
                    throw UsbTokenException(NOT_PERSONALIZED, "Token personalizatsiya qilinmagan")
                }
                // Serial raqamni o'qiymiz.
                val serBaos = ByteArrayOutputStream()
                applet.readFile(FileType.SERIAL_NUMBER, serBaos)
                val serialNumber = Hex.encode(serBaos.toByteArray())

                if (readCb != null) {
                    // READ oqimi: imzolamaymiz, sertifikat ma'lumotlarini o'qiymiz.
                    val x500Baos = ByteArrayOutputStream()
                    applet.readFile(FileType.X500_NAME, x500Baos)
                    val validityBaos = ByteArrayOutputStream()
                    applet.readFile(FileType.VALIDITY, validityBaos)
                    val idInfo = applet.cardIDInfo
                    val hardwareUid = idInfo?.hardwareUID
                    // PIN tekshiriladi.
                    applet.validatePIN(pendingPin)
                    factory.deselect(ch)
                    readCb.invoke(Result.success(
                        UsbCardInfo(
                            serialNumber = serialNumber,
                            hardwareId = hardwareUid?.let { Hex.encode(it) } ?: "",
                            x500Name = x500Baos.toByteArray(),
                            validity = Hex.encode(validityBaos.toByteArray())
                        )
                    ))
                } else {
                    // SIGN oqimi: PIN tekshiriladi, so'ng hash imzolanadi.
                    applet.validatePIN(pendingPin)
                    // Non-null here because sign sets pendingSaHashRev together with job = SIGN.
                    val signature = applet.signHash(pendingSaHashRev!!)
                    val sig = Hex.encode(signature)
                    factory.deselect(ch)
                    signCb!!.invoke(
                        Result.success(UsbSignResult(serialNumber = serialNumber, signature = sig))
                    )
                }
            } catch (e: InvalidUserPINException) {
                // Carries triesRemaining, so the caller can show how many attempts are left.
                val ex = UsbTokenException(WRONG_PIN, e.message, e.triesRemaining)
                signCb?.invoke(Result.failure(ex)); readCb?.invoke(Result.failure(ex))
            } catch (e: Exception) {
                Log.e(LOG_TAG, "token session failed: ${e.javaClass.simpleName}", e)
                signCb?.invoke(Result.failure(e)); readCb?.invoke(Result.failure(e))
            } finally {
                // runCatching keeps power-off or close errors from replacing the result that was
                // already delivered.
                runCatching { ftReader?.readerPowerOff(name, slotIndex) }
                runCatching { ch?.close() }
            }
        } finally {
            pendingPin = null
            pendingSaHashRev = null
            lock.unlock()
        }
    }

    /**
     * Only closes the opened reader. ftReader and any pending callback are left as they are.
     */
    fun release() {
        readerName?.let { n -> runCatching { ftReader?.readerClose(n) } }
        readerName = null
    }

    private fun isFeitianTokenAttached(): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        // True if any attached device's vendorId is in FEITIAN_VENDOR_IDS.
        return usbManager.deviceList.values.any { it.vendorId in FEITIAN_VENDOR_IDS }
    }

    companion object {
        private const val LOG_TAG = "eimzoUsb"
        /**
         * These codes are passed as the first argument of UsbTokenException, so callers can tell
         * the failure kinds apart.
         */
        const val NOT_FOUND: String = "USB_NOT_FOUND"
        const val DETACHED: String = "USB_DETACHED"
        const val WRONG_PIN: String = "USB_WRONG_PIN"
        const val NOT_PERSONALIZED: String = "USB_NOT_PERSONALIZED"
        const val BUSY: String = "USB_BUSY"

        private const val MAX_FIND_RETRIES = 3
        private val FEITIAN_VENDOR_IDS = setOf(0x096E, 0x04E6, 0x060A, 0x170E)
    }
}

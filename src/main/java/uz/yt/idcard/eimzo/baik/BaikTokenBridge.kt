package uz.yt.idcard.eimzo.baik

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Channel glue between Dart and the BAIK token. Everything heavy runs on [worker]; results are
 * posted back on the main thread.
 */
class BaikTokenBridge(private val context: Context) {

  /**
   * All token work runs one call at a time on this single thread, so two calls never reach the
   * device at once. It is a daemon so it never keeps the process alive.
   */
  private val worker = Executors.newSingleThreadExecutor { r ->
    Thread(r, "baik-token").apply { isDaemon = true }
  }
  private val main = Handler(Looper.getMainLooper())

  fun attach(messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler(::onCall)
    EventChannel(messenger, BaikTokenDetector.CHANNEL).setStreamHandler(BaikTokenDetector(context))
  }

  private fun onCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "baikAvailable" -> result.success(BaikTokenDetector.isAttached(context))
      "baikSign" -> onWorker(call, result) { token, args ->
        val hash = args["hash"] as? ByteArray
          ?: throw BaikTokenException(BaikError.IO, "No hash given")
        mapOf(
          "signature" to token.sign(hash).toWireHex(),
          "certificate" to readCertificate(token),
        )
      }
      "baikRead" -> onWorker(call, result) { token, _ ->
        mapOf(
          "certificate" to readCertificate(token),
          "deviceSerial" to (token.serialNumber() ?: token.deviceSerial),
        )
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Runs `work` on the worker against a freshly-handshaken token, converting our typed errors
   * into channel errors and disconnecting the device afterwards, including after an error.
   */
  private fun onWorker(
    call: MethodCall,
    result: MethodChannel.Result,
    work: (BaikToken, Map<String, Any?>) -> Any?,
  ) {
    // Arguments that are not a map become an empty map. A missing pin then reports wrong_pin, and
    // a missing hash reports io.
    val args = ((call.arguments as? Map<*, *>)
      ?.entries
      ?.associate { it.key.toString() to it.value }
      ?: emptyMap())
    val pin = args["pin"] as? String

    worker.execute {
      val usb = BaikUsbHid(context)
      val token = BaikToken(usb)
      try {
        if (!usb.isPresent()) throw BaikTokenException(BaikError.NOT_FOUND)
        if (!usb.hasPermission() && !usb.requestPermission()) {
          throw BaikTokenException(BaikError.NO_PERMISSION)
        }
        token.connect()
        // An empty PIN is rejected before any session is attempted.
        if (pin.isNullOrEmpty()) throw BaikTokenException(BaikError.WRONG_PIN)
        if (token.state.hasSession) token.closeSession()
        token.createSession(pin)
        // The session is closed even when work throws, and the exception then reaches the catches
        // below.
        val value = try {
          work(token, args)
        } finally {
          token.closeSession()
        }
        // Flutter replies must be sent on the main thread.
        main.post { result.success(value) }
      } catch (e: BaikTokenException) {
        main.post {
          // attemptsLeft goes into the error details only when the exception carries it; otherwise
          // the details are null.
          result.error(e.code, e.message, e.attemptsLeft?.let { mapOf("attemptsLeft" to it) })
        }
      } catch (e: Exception) {
        main.post { result.error(BaikError.IO, e.message, null) }
      } finally {
        // This runs after success and after every error. A failing disconnect is swallowed so it
        // cannot replace the reply already posted.
        runCatching { token.disconnect() }
      }
    }
  }

  /**
   * Reads the signing certificate DER back verbatim.
   */
  private fun readCertificate(token: BaikToken): ByteArray {
    if (token.sectorSize(CERTIFICATE_SECTOR) <= 0) {
      throw BaikTokenException(BaikError.NO_CERTIFICATE)
    }
    val der = token.readSector(CERTIFICATE_SECTOR)
    // A DER certificate starts with a SEQUENCE tag (0x30); reject an empty or garbled sector here.
    if (der.size < 4 || der[0] != 0x30.toByte()) {
      throw BaikTokenException(BaikError.NO_CERTIFICATE)
    }
    return der
  }

  companion object {
    const val CHANNEL = "baik_token_channel"

    /** The sector holding the signing certificate. */
    private const val CERTIFICATE_SECTOR = 0x00
  }
}

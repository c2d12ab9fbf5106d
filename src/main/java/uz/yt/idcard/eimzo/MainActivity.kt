/*
 * Hosts the Flutter screen and connects two native channels: one served by BaikTokenBridge, and
 * one here for USB tokens. USB calls go to UsbTokenManager, and reply() turns each outcome into a
 * success map or an error code. The manager lives from engine configuration until engine clean-up.
 */
package uz.yt.idcard.eimzo

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import uz.yt.idcard.eimzo.baik.BaikTokenBridge
import uz.yt.idcard.eimzo.usb.UsbTokenException
import uz.yt.idcard.eimzo.usb.UsbTokenManager

/** Hosts the Flutter UI and registers the token channels on its engine. */
class MainActivity : FlutterActivity() {

  /**
   * Kept so cleanUpFlutterEngine can release the manager built in configureFlutterEngine; null
   * until then.
   */
  private var usbTokenManager: UsbTokenManager? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    BaikTokenBridge(this).attach(messenger)
    val manager = UsbTokenManager(this).also { usbTokenManager = it }
    MethodChannel(messenger, USB_CHANNEL).setMethodCallHandler { call, result ->
      val pin = call.argument<String>("pin") ?: ""
      when (call.method) {
        "usbRead" -> manager.read(pin) { outcome ->
          reply(result, outcome) {
            mapOf(
              "serialNumber" to it.serialNumber,
              "hardwareId" to it.hardwareId,
              "x500Name" to it.x500Name,
              "validity" to it.validity,
            )
          }
        }
        "usbSign" -> {
          val hash = call.argument<ByteArray>("hash")
          // Without a hash, the call is answered at once with the io code and the manager is never
          // called.
          if (hash == null) {
            result.error("io", "No hash given", null)
          } else {
            manager.sign(hash, pin) { outcome ->
              reply(result, outcome) { mapOf("serialNumber" to it.serialNumber, "signature" to it.signature) }
            }
          }
        }
        else -> result.notImplemented()
      }
    }
  }

  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    // Release runs before super. The ?. skips it when no manager was ever built.
    usbTokenManager?.release()
    super.cleanUpFlutterEngine(flutterEngine)
  }

  /** Replies as BaikTokenBridge does: the fields on success, the code and tries left on error. */
  private fun <T> reply(result: MethodChannel.Result, outcome: Result<T>, fields: (T) -> Map<String, Any?>) {
    outcome.fold(
      { result.success(fields(it)) },
      { e ->
        if (e is UsbTokenException) {
          // Details are a map only when the exception carries a try count, such as attemptsLeft to
          // 2; otherwise they are null.
          result.error(e.code, e.message, e.triesRemaining?.let { mapOf("attemptsLeft" to it) })
        } else {
          result.error("io", e.message, null)
        }
      },
    )
  }

  companion object {
    const val USB_CHANNEL = "usb_token_channel"
  }
}

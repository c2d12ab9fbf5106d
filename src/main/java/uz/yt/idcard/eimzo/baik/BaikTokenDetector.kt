package uz.yt.idcard.eimzo.baik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import io.flutter.plugin.common.EventChannel

/**
 * Streams "is a BAIK token attached" over an EventChannel, and answers the same question on
 * demand.
 */
class BaikTokenDetector(private val context: Context) : EventChannel.StreamHandler {

  /**
   * Null while nobody listens, so emit is then a no-op.
   */
  private var sink: EventChannel.EventSink? = null

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
      when (intent.action) {
        UsbManager.ACTION_USB_DEVICE_ATTACHED,
        UsbManager.ACTION_USB_DEVICE_DETACHED -> emit()
      }
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
    val filter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }
    // Android 13+ requires an explicit export flag when registering a receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(receiver, filter)
    }
    // Sends the current state at once, so a new listener does not wait for a plug event.
    emit()
  }

  override fun onCancel(arguments: Any?) {
    // unregisterReceiver throws if the receiver is not registered, for example on a cancel without
    // a prior listen; that is ignored here.
    runCatching { context.unregisterReceiver(receiver) }
    sink = null
  }

  private fun emit() {
    sink?.success(isAttached(context))
  }

  companion object {
    const val CHANNEL = "baik_token_events"

    /** True when a BAIK token is among the attached USB devices. */
    fun isAttached(context: Context): Boolean {
      // Without a USB service the token counts as not attached.
      val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
      return usb.deviceList.values.any { it.vendorId == BaikUsbHid.VENDOR_ID && it.productId == BaikUsbHid.PRODUCT_ID }
    }
  }
}

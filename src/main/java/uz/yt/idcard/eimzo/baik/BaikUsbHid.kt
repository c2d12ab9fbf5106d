/*
 * Finds the BAIK token on the USB bus by vendor and product ID, gets the user's permission, opens
 * its HID interface and moves 65-byte reports over its interrupt endpoints. Calls go in order:
 * permission (requestPermission or one already granted), then connect, then write/read exchanges,
 * then disconnect. connect fills the shared connection and endpoint fields that write and read
 * need, and disconnect clears them. Failures surface as BaikTokenException with NOT_FOUND,
 * NO_PERMISSION or IO.
 */
package uz.yt.idcard.eimzo.baik

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * USB HID transport for BAIK token (vid=0x07D4, pid=0x0326) via Android UsbManager.
 */
class BaikUsbHid(private val context: Context) {

    private val usbManager: UsbManager by lazy {
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * All four are set together only after connect succeeds and cleared together by disconnect, so
     * a failed connect leaves isConnected false.
     */
    private var connection: UsbDeviceConnection? = null
    private var hidInterface: UsbInterface? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null

    var deviceSerial: String? = null
        private set

    val isConnected: Boolean get() = connection != null && hidInterface != null

    /**
     * Scan for BAIK HID device. Does not open or request permission.
     */
    fun findDevice(): UsbDevice? {
        // If several matching devices are attached, only the first in the map's iteration order is
        // used.
        return usbManager.deviceList.values.firstOrNull {
            it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID
        }
    }

    /**
     * Check if BAIK device is physically connected (without opening).
     */
    fun isPresent(): Boolean = findDevice() != null

    /**
     * Check if USB permission is exactly granted for this device.
     */
    fun hasPermission(): Boolean {
        val device = findDevice() ?: return false
        return usbManager.hasPermission(device)
    }

    /**
     * Request USB permission from the user if not already granted.
     * Blocks calling thread until the user responds or the wait times out.
     */
    fun requestPermission(): Boolean {
        val device = findDevice() ?: return false
        if (usbManager.hasPermission(device)) return true

        // The latch holds the caller until the permission broadcast arrives; on timeout result
        // stays false.
        val latch = CountDownLatch(1)
        var result = false

        // The receiver is registered without a handler, so it runs on the main thread; calling
        // this method from the main thread would stall the broadcast until the wait expires.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action == ACTION_USB_PERMISSION) {
                    result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
        }

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

        try {
            // On S and later the system must add the grant extras to this intent, which requires a
            // mutable PendingIntent.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
            // setPackage keeps the broadcast inside this app.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                flags
            )
            usbManager.requestPermission(device, pi)
            latch.await(PERMISSION_WAIT_SECONDS, TimeUnit.SECONDS)
        } finally {
            // Unregistering always runs, even if requestPermission throws, and its own errors are
            // ignored.
            try { context.unregisterReceiver(receiver) } catch (_: Throwable) {}
        }

        // Rechecking hasPermission guards against a granted flag that does not match the manager's
        // state.
        return result && usbManager.hasPermission(device)
    }

    fun connect() {
        // Repeated calls do nothing once connected.
        if (isConnected) return

        val device = findDevice() ?: throw BaikTokenException(BaikError.NOT_FOUND)
        if (!usbManager.hasPermission(device)) {
            throw BaikTokenException(BaikError.NO_PERMISSION)
        }

        // Find HID interface
        val hidIface = (0 until device.interfaceCount).map { device.getInterface(it) }.find {
            // Only the first HID-class interface is used.
            it.interfaceClass == HID_INTERFACE_CLASS
        } ?: throw BaikTokenException(BaikError.IO, "HID interface not found")

        // Find endpoints
        var epIn: UsbEndpoint? = null
        var epOut: UsbEndpoint? = null
        // Only interrupt endpoints count; if several share a direction, the last one wins.
        for (i in 0 until hidIface.endpointCount) {
            val ep = hidIface.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                when (ep.direction) {
                    UsbConstants.USB_DIR_IN -> epIn = ep
                    UsbConstants.USB_DIR_OUT -> epOut = ep
                }
            }
        }
        if (epIn == null || epOut == null) {
            throw BaikTokenException(BaikError.IO, "HID endpoints not found")
        }

        val conn = usbManager.openDevice(device)
            ?: throw BaikTokenException(BaikError.IO, "Failed to open USB connection")

        // Forcing the claim detaches any kernel driver bound to the interface; on failure the
        // connection is closed so nothing leaks.
        if (!conn.claimInterface(hidIface, true)) {
            conn.close()
            throw BaikTokenException(BaikError.IO, "Failed to claim HID interface")
        }

        this.connection = conn
        this.hidInterface = hidIface
        this.inEndpoint = epIn
        this.outEndpoint = epOut

        // Read device ID from serial number
        deviceSerial = try {
            // Reading the serial can throw, so failure leaves it null without undoing the
            // connection.
            device.serialNumber
        } catch (_: Throwable) {
            null
        }
    }

    fun disconnect() {
        // Every step is null-checked, so calling this while disconnected or twice has no effect.
        hidInterface?.let { connection?.releaseInterface(it) }
        connection?.close()
        connection = null
        hidInterface = null
        inEndpoint = null
        outEndpoint = null
        deviceSerial = null
    }

    /**
     * Write a 64-byte frame to the device with the given report ID.
     * Sends report_id(1) + frame(64) = 65 bytes via bulkTransfer.
     */
    fun write(reportId: Byte, frame: ByteArray): Boolean {
        val conn = connection ?: throw BaikTokenException(BaikError.IO, "Not connected")
        val ep = outEndpoint ?: throw BaikTokenException(BaikError.IO, "No OUT endpoint")

        // Frames shorter than 64 bytes are zero-padded, longer ones cut to 64; e.g. a 10-byte
        // frame yields a packet of report ID, 10 data bytes and 54 zeros.
        val packet = ByteArray(REPORT_SIZE)
        packet[0] = reportId
        System.arraycopy(frame, 0, packet, 1, minOf(frame.size, 64))

        // Returns true if any bytes were sent, even fewer than 65.
        val sent = conn.bulkTransfer(ep, packet, packet.size, TIMEOUT_MS)
        return sent > 0
    }

    /**
     * Read a frame from the device. Returns (reportId, 64-byte frame).
     */
    fun read(timeoutMs: Int): Pair<Byte, ByteArray>? {
        val conn = connection ?: throw BaikTokenException(BaikError.IO, "Not connected")
        val ep = inEndpoint ?: throw BaikTokenException(BaikError.IO, "No IN endpoint")

        val buffer = ByteArray(REPORT_SIZE)
        // A timeout or error gives zero or a negative count, reported as null.
        val received = conn.bulkTransfer(ep, buffer, buffer.size, timeoutMs)
        if (received <= 0) return null

        val reportId = buffer[0]
        val frame = ByteArray(64)
        // A short read leaves the frame's tail as zeros; a 1-byte read gives only the report ID
        // and 64 zero bytes.
        System.arraycopy(buffer, 1, frame, 0, minOf(received - 1, 64))
        return reportId to frame
    }

    companion object {
        const val VENDOR_ID = 0x07D4
        const val PRODUCT_ID = 0x0326
        const val ACTION_USB_PERMISSION = "uz.yt.idcard.eimzo.BAIK_USB_PERMISSION"
        private const val HID_INTERFACE_CLASS = UsbConstants.USB_CLASS_HID
        private const val TIMEOUT_MS = 5000
        /**
         * The permission wait is two minutes.
         */
        private const val PERMISSION_WAIT_SECONDS = 120L
        const val REPORT_SIZE = 65 // report_id(1) + frame(64)
    }
}

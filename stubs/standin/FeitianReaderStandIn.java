// Stand-in for a Feitian USB card reader (vendor id 0x096E), which can't be had here: a device on
// Robolectric's UsbManager with one slot, into which a CardStandIn is inserted. It tells the
// reader SDK's handlers that found it when a card goes in (message 0x100) and when it is unplugged
// (message 18).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FeitianReaderStandIn {

    public static final int VENDOR_ID = 0x096E;

    private static final Map<String, FeitianReaderStandIn> attached = new HashMap<>();

    private final Set<Handler> handlers = new LinkedHashSet<>();
    private UsbDevice device;
    private CardStandIn card;

    /** The attached reader of that device name, or null. */
    public static FeitianReaderStandIn byName(String deviceName) {
        return attached.get(deviceName);
    }

    /** Puts the reader on the context's UsbManager, with or without permission. */
    public void attach(Context context, boolean permission) {
        device = BaikTokenStandIn.device("/dev/bus/usb/001/008", VENDOR_ID, 0x0854, new UsbConfiguration[0], "FT0001");
        attached.put(device.getDeviceName(), this);
        shadowOf(BaikTokenStandIn.usbManager(context)).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs the reader: it leaves the UsbManager and its handlers get message 18. */
    public void detach(Context context) {
        attached.remove(device.getDeviceName());
        shadowOf(BaikTokenStandIn.usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        for (Handler handler : handlers) {
            handler.obtainMessage(18, device).sendToTarget();
        }
    }

    /** Puts the card into the slot; the handlers get message 0x100. */
    public void insert(CardStandIn card) {
        this.card = card;
        for (Handler handler : handlers) {
            handler.obtainMessage(0x100).sendToTarget();
        }
    }

    public UsbDevice device() {
        return device;
    }

    /** The card in the slot, or null. */
    public CardStandIn card() {
        return card;
    }

    /** A handler of the reader SDK that found this reader and is told of it. */
    public void watch(Handler handler) {
        handlers.add(handler);
    }
}

// Stand-in for a BAIK USB token (vid 0x07D4, pid 0x0326), which can't be had here: a HID device
// with an interrupt IN and OUT endpoint, put on Robolectric's UsbManager with permission granted,
// and taken off again, each with the broadcast that the system sends.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

public class BaikTokenStandIn {

    public static final int VENDOR_ID = 0x07D4;
    public static final int PRODUCT_ID = 0x0326;

    private final String serial;
    private UsbDevice device;

    public BaikTokenStandIn(String serial) {
        this.serial = serial;
    }

    /** Puts the token on the context's UsbManager, with permission granted. */
    public void attach(Context context) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0, 0);
        configuration.setInterfaces(new Parcelable[]{hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/007", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "BAIK", "BAIK token", "1.0", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Takes the token off the context's UsbManager. */
    public void detach(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}

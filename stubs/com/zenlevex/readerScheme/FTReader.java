// Stand-in for the Feitian reader SDK's FTReader, which can't be had here. It finds a reader
// (standin.FeitianReaderStandIn) among UsbManager's attached devices and posts to its handler what
// the SDK posts: 16 naming USB_PERMISSION when the reader lacks permission, 17 with the reader's
// UsbDevice when found, then 18 when the reader is gone and 0x100 when a card goes in. The other
// calls act on that reader and its card, and fail with FTException where a reader would.
package com.zenlevex.readerScheme;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import standin.CardStandIn;
import standin.FeitianReaderStandIn;

public class FTReader {

    private final Context context;
    private final Handler handler;
    private FeitianReaderStandIn opened;

    public FTReader(Context context, Handler handler, int type) {
        this.context = context;
        this.handler = handler;
    }

    public void readerFind() throws FTException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            FeitianReaderStandIn reader = FeitianReaderStandIn.byName(device.getDeviceName());
            if (device.getVendorId() == FeitianReaderStandIn.VENDOR_ID && reader != null) {
                if (!usbManager.hasPermission(device)) {
                    handler.obtainMessage(16, "USB_PERMISSION not granted").sendToTarget();
                } else {
                    reader.watch(handler);
                    handler.obtainMessage(17, device).sendToTarget();
                }
                return;
            }
        }
        throw new FTException("no reader found");
    }

    public void readerOpen(String name) throws FTException {
        FeitianReaderStandIn reader = FeitianReaderStandIn.byName(name);
        if (reader == null) {
            throw new FTException("no reader " + name);
        }
        opened = reader;
    }

    public int readerGetSlotStatus(String name, int slot) throws FTException {
        return reader(name).card() == null ? 2 : 0;
    }

    public void readerPowerOn(String name, int slot) throws FTException {
        card(name).reset();
    }

    public byte[] readerXfr(String name, int slot, byte[] command) throws FTException {
        return card(name).transmit(command);
    }

    public void readerPowerOff(String name, int slot) throws FTException {
        card(name).reset();
    }

    public void readerClose(String name) throws FTException {
        reader(name);
        opened = null;
    }

    /** The open reader of that name, still plugged in. */
    private FeitianReaderStandIn reader(String name) throws FTException {
        if (opened == null || opened != FeitianReaderStandIn.byName(name)) {
            throw new FTException("reader " + name + " is not open");
        }
        return opened;
    }

    private CardStandIn card(String name) throws FTException {
        CardStandIn card = reader(name).card();
        if (card == null) {
            throw new FTException("no card in " + name);
        }
        return card;
    }
}

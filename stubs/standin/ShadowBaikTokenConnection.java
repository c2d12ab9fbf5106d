// Stand-in for the USB connection to a BAIK token: a Robolectric shadow of UsbDeviceConnection
// (named in robolectric.properties) that passes the host's reports to the attached
// BaikTokenStandIn and hands back its reports.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowBaikTokenConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return BaikTokenStandIn.attached != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        BaikTokenStandIn token = BaikTokenStandIn.attached;
        if (token == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? token.toHost(buffer, length)
                : token.fromHost(buffer, length);
    }

    /**
     * Does nothing, unlike Android, which closes the connection.
     */
    @Implementation
    protected void close() {
    }
}

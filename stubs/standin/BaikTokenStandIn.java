// Stand-in for a BAIK USB token (vid 0x07D4, pid 0x0326), which can't be had here: a HID device
// with an interrupt IN and OUT endpoint, put on Robolectric's UsbManager with permission granted,
// and taken off again, each with the broadcast that the system sends. Its connection
// (ShadowBaikTokenConnection) speaks BaikToken's framing: 65-byte reports (report id, then a
// 64-byte frame of total chunks, chunk size low and high byte, 1-based counter and up to 60 payload
// bytes), an acknowledgement report for each chunk received, and each response in as many reports
// as it needs. It answers from its own state, which whoever attaches it gives.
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

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class BaikTokenStandIn {

    public static final int VENDOR_ID = 0x07D4;
    public static final int PRODUCT_ID = 0x0326;

    private static final int CHUNK = 60;
    private static final byte CMD_SIGN = 0x02, CMD_PUBLIC_KEY = 0x03, CMD_READ_SECTOR = 0x09;
    private static final byte CMD_SESSION = 0x10, CMD_CONTROL = 0x13;
    private static final byte CTL_STATE = 0x01, CTL_CLOSE_SESSION = 0x03, CTL_SERIAL = 0x05, CTL_SECTOR_SIZE = 0x0C;
    private static final byte RSP_ACK = 0x05, RSP_SIGNATURE = 0x07, RSP_PUBLIC_KEY = 0x08, RSP_SECTOR = 0x0A;
    private static final byte RSP_SESSION = 0x11, RSP_NO_SESSION = 0x12, RSP_CONTROL = 0x14;

    /** The token that is attached now; its connection answers from it. */
    static BaikTokenStandIn attached;

    private final String serial;
    private final String pin;
    private final int maxTries;
    private final KeyPair key;
    private final Map<Integer, byte[]> sectors = new HashMap<>();

    /** The tries left for the PIN; at 0 the token is locked. */
    public int remainingTries;
    /** How many of the next signatures come with a zero r, as a token now and then gives. */
    public int zeroSignatures;
    /** Each report in order: "OUT cc n/t" from the host (command, counter, total), "IN rr" to it. */
    public final List<String> traffic = Collections.synchronizedList(new ArrayList<>());

    private boolean session;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final Deque<byte[]> toHost = new ArrayDeque<>();
    private UsbDevice device;

    /** A token with its serial (hex), PIN and try limit, certificate DER in sector 0 and EC key. */
    public BaikTokenStandIn(String serial, String pin, int maxTries, byte[] certificate, KeyPair key) {
        this.serial = serial;
        this.pin = pin;
        this.maxTries = maxTries;
        this.remainingTries = maxTries;
        this.key = key;
        sectors.put(0, certificate);
    }

    /** Puts the token on the context's UsbManager, with permission granted. */
    public void attach(Context context) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0, 0);
        configuration.setInterfaces(new Parcelable[]{hid});
        device = device("/dev/bus/usb/001/007", VENDOR_ID, PRODUCT_ID, new UsbConfiguration[]{configuration}, serial);
        attached = this;
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Takes the token off the context's UsbManager. */
    public void detach(Context context) {
        attached = null;
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A USB device of that name, ids, configurations and serial number. */
    static UsbDevice device(String name, int vendorId, int productId, UsbConfiguration[] configurations, String serial) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0", configurations, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** A report from the host: the chunk is acknowledged, and a whole message answered. */
    synchronized int fromHost(byte[] packet, int length) {
        int total = packet[1] & 0xFF;
        int size = (packet[2] & 0xFF) | ((packet[3] & 0xFF) << 8);
        int counter = packet[4] & 0xFF;
        traffic.add(String.format("OUT %02X %d/%d", packet[0], counter, total));
        message.write(packet, 5, Math.min(size, CHUNK));
        queue(RSP_ACK, new byte[0]);
        if (counter == total) {
            byte[] data = message.toByteArray();
            message.reset();
            answer(packet[0], data);
        }
        return length;
    }

    /** The next report to the host, or -1 (a timeout) when there is none. */
    synchronized int toHost(byte[] buffer, int length) {
        byte[] report = toHost.poll();
        if (report == null) {
            return -1;
        }
        traffic.add(String.format("IN %02X", report[0]));
        System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
        return Math.min(length, report.length);
    }

    private void answer(byte command, byte[] data) {
        switch (command) {
            case CMD_CONTROL -> control(data);
            case CMD_SESSION -> {
                byte status;
                if (remainingTries == 0) {
                    status = 2;
                } else if (new String(data, StandardCharsets.US_ASCII).equals(pin)) {
                    remainingTries = maxTries;
                    session = true;
                    status = 1;
                } else {
                    remainingTries--;
                    status = 0;
                }
                queue(RSP_SESSION, new byte[]{status});
            }
            case CMD_PUBLIC_KEY -> {
                if (session) {
                    ECPublicKey publicKey = (ECPublicKey) key.getPublic();
                    byte[] point = new byte[65];
                    point[0] = 0x04;
                    System.arraycopy(unsigned(publicKey.getW().getAffineX()), 0, point, 1, 32);
                    System.arraycopy(unsigned(publicKey.getW().getAffineY()), 0, point, 33, 32);
                    queue(RSP_PUBLIC_KEY, point);
                } else {
                    queue(RSP_NO_SESSION, new byte[0]);
                }
            }
            case CMD_READ_SECTOR -> queue(session ? RSP_SECTOR : RSP_NO_SESSION,
                    session ? sectors.getOrDefault(data[0] & 0xFF, new byte[0]) : new byte[0]);
            case CMD_SIGN -> {
                if (session) {
                    queue(RSP_SIGNATURE, sign(Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xFF))));
                } else {
                    queue(RSP_NO_SESSION, new byte[0]);
                }
            }
            default -> {
            }
        }
    }

    private void control(byte[] data) {
        switch (data[0]) {
            case CTL_STATE -> queue(RSP_CONTROL, new byte[]{(byte) (session ? 1 : 0), (byte) (key != null ? 1 : 0), 0,
                    (byte) (sectors.get(0).length > 0 ? 1 : 0), (byte) maxTries, (byte) remainingTries});
            case CTL_SERIAL -> queue(RSP_CONTROL, HexFormat.of().parseHex(serial));
            case CTL_CLOSE_SESSION -> {
                session = false;
                queue(RSP_CONTROL, new byte[0]);
            }
            case CTL_SECTOR_SIZE -> {
                int size = sectors.getOrDefault(data[1] & 0xFF, new byte[0]).length;
                queue(RSP_CONTROL, new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
            }
            default -> {
            }
        }
    }

    /** An ECDSA signature over the digest with the token's key: r and s as hex lines. */
    private byte[] sign(byte[] digest) {
        byte[] rs = CardStandIn.sign(key.getPrivate(), digest);
        int half = rs.length / 2;
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, half));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length));
        if (zeroSignatures > 0) {
            zeroSignatures--;
            r = BigInteger.ZERO;
        }
        return (r.toString(16) + "\n" + s.toString(16)).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    /** Queues a response in as many reports as it needs, at least one. */
    private void queue(byte code, byte[] payload) {
        int total = Math.max(1, (payload.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < total; i++) {
            int size = Math.min(CHUNK, payload.length - i * CHUNK);
            byte[] report = new byte[65];
            report[0] = code;
            report[1] = (byte) total;
            report[2] = (byte) size;
            report[3] = (byte) (size >> 8);
            report[4] = (byte) (i + 1);
            System.arraycopy(payload, i * CHUNK, report, 5, size);
            toHost.add(report);
        }
    }
}

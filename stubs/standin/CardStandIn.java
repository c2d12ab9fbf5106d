// Stand-in for the smart card in a Feitian reader, which can't be had here. It holds a PIN with
// its tries and limit, an applet state, its files, a hardware id and an EC key pair, all given by
// whoever inserts it, and answers the applet's commands in the encodings that EImzoAppletImpl sends
// and parses: SELECT of the applet id, GET_INFO (applet state, card id, PIN), GET_FILE_SIZE,
// READ_FILE, VALIDATE_PIN and SIGN_HASH (a real ECDSA signature, r then s, after a validated PIN);
// 6D00 to any other instruction.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

public class CardStandIn {

    private static final byte[] APPLET_ID = "eimzoapp".getBytes(StandardCharsets.US_ASCII);
    private static final int FILE_CHUNK = 128;

    private final String pin;
    private final int tryLimit;
    private final int state;
    private final Map<Byte, byte[]> files;
    private final byte[] hardwareUid;
    private final KeyPair key;

    /** The tries left for the PIN. */
    public int triesRemaining;

    private boolean selected;
    private boolean validated;

    /**
     * A card with its PIN (decimal digits) and try limit, applet state (0 blank to 3
     * personalized), files by their FileType code, hardware id and EC key pair.
     */
    public CardStandIn(String pin, int tryLimit, int state, Map<Byte, byte[]> files, byte[] hardwareUid, KeyPair key) {
        this.pin = pin;
        this.tryLimit = tryLimit;
        this.triesRemaining = tryLimit;
        this.state = state;
        this.files = files;
        this.hardwareUid = hardwareUid;
        this.key = key;
    }

    /** Power on or off: nothing is selected and the PIN is no longer validated. */
    public void reset() {
        selected = false;
        validated = false;
    }

    /** Answers one command APDU: the response data, then the status word. */
    public byte[] transmit(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (apdu[0] == 0x00 && ins == 0xA4) {
            selected = Arrays.equals(data, APPLET_ID);
            return sw(data.length == 0 || selected ? 0x9000 : 0x6A82);
        }
        if (!selected || apdu[0] != (byte) 0x80) {
            return sw(0x6D00);
        }
        switch (ins) {
            case 0x00:
                return getInfo(p1);
            case 0x09:
            case 0x0A:
                byte[] file = files.get((byte) p1);
                if (file == null) {
                    return sw(0x6A82);
                }
                if (ins == 0x09) {
                    return answer(new byte[]{(byte) (file.length >> 8), (byte) file.length});
                }
                int from = Math.min(file.length, p2 * FILE_CHUNK);
                return answer(Arrays.copyOfRange(file, from, Math.min(file.length, from + FILE_CHUNK)));
            case 0x05:
                if (triesRemaining > 0 && Arrays.equals(data, bcd(pin))) {
                    validated = true;
                    triesRemaining = tryLimit;
                    return sw(0x9000);
                }
                validated = false;
                triesRemaining = Math.max(0, triesRemaining - 1);
                return concat(new byte[]{(byte) 0x81, 3, 0x02, 1, (byte) triesRemaining}, sw(0x9002));
            case 0x03:
                return validated ? answer(sign(key.getPrivate(), data)) : sw(0x6982);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] getInfo(int p1) {
        byte[] pinInfo = {(byte) 0x81, 12, 0x00, 1, (byte) bcd(pin).length, 0x01, 1, (byte) (validated ? 1 : 0),
                0x02, 1, (byte) triesRemaining, 0x03, 1, (byte) tryLimit};
        switch (p1) {
            case 0x00:
                return answer(concat(new byte[]{0x00, 2, 0x01, 0x00, 0x08, 1, (byte) state}, pinInfo));
            case 0x01:
                return answer(concat(new byte[]{0x03, (byte) hardwareUid.length}, hardwareUid));
            case 0x02:
                return answer(pinInfo);
            default:
                return sw(0x6A86);
        }
    }

    /** The PIN as BCD, two digits a byte, most significant first. */
    private static byte[] bcd(String digits) {
        String even = digits.length() % 2 == 0 ? digits : "0" + digits;
        byte[] bytes = new byte[even.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (((even.charAt(2 * i) - '0') << 4) | (even.charAt(2 * i + 1) - '0'));
        }
        return bytes;
    }

    /** An ECDSA signature over the hash with the key: r then s, each as long as the key's order. */
    static byte[] sign(PrivateKey key, byte[] hash) {
        try {
            Signature signer = Signature.getInstance("NONEwithECDSAinP1363Format");
            signer.initSign(key);
            signer.update(hash);
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] answer(byte[] data) {
        return concat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(first);
        out.writeBytes(second);
        return out.toByteArray();
    }
}

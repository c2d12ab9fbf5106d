/*
 * Keeps its own copy of the reply; getSW and getData split it at the last two bytes.
 */
package uz.yt.idcard.applet.android.smartcardio;

import java.util.Arrays;

/**
 * A response APDU as the card sent it: the data followed by the two status word bytes.
 */
public class ResponseAPDU {

    private final byte[] bytes;

    public ResponseAPDU(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int getSW() {
        // Joins the final two bytes big-endian as unsigned values, so 90 00 gives 0x9000. A reply
        // must have at least two bytes.
        return ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
    }

    public byte[] getData() {
        // Drops the status word, so a reply of just 90 00 gives an empty array.
        return Arrays.copyOf(bytes, bytes.length - 2);
    }
}

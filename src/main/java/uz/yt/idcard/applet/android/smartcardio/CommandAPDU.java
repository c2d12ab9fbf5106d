/*
 * Builds the byte form of a command once, in the constructor. getBytes returns a copy each time,
 * so the stored bytes never change afterwards.
 */
package uz.yt.idcard.applet.android.smartcardio;

/**
 * A short command APDU: CLA, INS, P1 and P2, then Lc and the data only when there is data.
 */
public class CommandAPDU {

    private final byte[] bytes;

    public CommandAPDU(int cla, int ins, int p1, int p2) {
        this(cla, ins, p1, p2, new byte[0]);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        // With no data the command is just the four header bytes; two data bytes give 4 + 1 + 2 =
        // 7 bytes, as in the 80083A0102 chunk the tests check.
        int headerLength = data.length > 0 ? 5 : 4;
        bytes = new byte[headerLength + data.length];
        bytes[0] = (byte) cla;
        bytes[1] = (byte) ins;
        bytes[2] = (byte) p1;
        bytes[3] = (byte) p2;
        if (data.length > 0) {
            // Lc is a single byte, so this short form fits data of 1 to 255 bytes.
            bytes[4] = (byte) data.length;
            System.arraycopy(data, 0, bytes, 5, data.length);
        }
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}

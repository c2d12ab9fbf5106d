/*
 * Splits a flat byte array into TV elements and rejects any length that cannot be decoded or would
 * overrun. TV's constructor calls back into parse for constructed tags. One call therefore builds
 * the whole tree, and an error deep inside surfaces from the outermost call.
 */
package uz.yt.idcard.applet.android.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uz.yt.idcard.applet.android.exception.DataSizeOverflowException;
import uz.yt.idcard.applet.android.exception.IllegalSizeValueException;

/**
 * Parses tag, length, value sequences. A length below 0x80 is the length itself; 0x81 and 0x82
 * are followed by one or two length bytes, big-endian.
 */
public final class Parser {

    private Parser() {
    }

    /**
     * An empty array yields an empty result. Each element gets its own copy of its value.
     */
    public static TV[] parse(byte[] data) throws IllegalSizeValueException, DataSizeOverflowException {
        List<TV> tvs = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            byte tag = data[offset++];
            if (offset >= data.length) {
                throw new DataSizeOverflowException("no length after tag at " + (offset - 1));
            }
            int length = data[offset++] & 0xFF;
            // Long form: 82 01 2C gives count 2 and builds 0x012C = 300. 0x80, and 0x83 or higher,
            // are rejected.
            if (length >= 0x80) {
                int count = length & 0x7F;
                if (count < 1 || count > 2) {
                    throw new IllegalSizeValueException("bad length byte " + length + " at " + (offset - 1));
                }
                if (offset + count > data.length) {
                    throw new DataSizeOverflowException("length bytes run past the data at " + offset);
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[offset++] & 0xFF);
                }
            }
            // Checked against the bytes that remain, so a value ending exactly at the array's end
            // is accepted.
            if (length > data.length - offset) {
                throw new DataSizeOverflowException("length " + length + " runs past the data at " + offset);
            }
            tvs.add(new TV(tag, Arrays.copyOfRange(data, offset, offset + length)));
            offset += length;
        }
        return tvs.toArray(new TV[0]);
    }
}

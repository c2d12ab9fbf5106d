/*
 * Represents one parsed element. A constructed tag parses its value into children during
 * construction, so a bad nested length makes the constructor itself throw.
 */
package uz.yt.idcard.applet.android.tlv;

import java.util.Arrays;

import uz.yt.idcard.applet.android.exception.DataSizeOverflowException;
import uz.yt.idcard.applet.android.exception.IllegalSizeValueException;

/**
 * One tag and its value. A tag with bit 0x80 set is constructed: its value holds nested TVs.
 */
public class TV {

    private final byte tag;
    private final byte[] value;
    private final TV[] tvs;

    public TV(byte tag, byte[] value) throws IllegalSizeValueException, DataSizeOverflowException {
        this.tag = tag;
        this.value = value;
        // Bit 0x80 alone decides: tags 0x81 and 0x82 are parsed further, while 0x05 is not and
        // gets an empty child array.
        this.tvs = (tag & 0x80) == 0x80 ? Parser.parse(value) : new TV[0];
    }

    public byte getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public TV[] getTVs() {
        return tvs;
    }

    /**
     * The first TV with the given tag, then down through the nested TVs by each tag of the path;
     * null when any of them is absent.
     */
    public static TV find(TV[] tvs, byte tag, byte[] path) {
        for (TV tv : tvs) {
            if (tv.tag == tag) {
                // Only the first matching tag at each level is followed, and a later sibling with
                // the same tag is never tried. Each recursive step drops the head of the path.
                return path.length == 0 ? tv : find(tv.tvs, path[0], Arrays.copyOfRange(path, 1, path.length));
            }
        }
        return null;
    }
}

/*
 * Carries the status word of a rejected command; getSW returns it as a raw signed short.
 */
package uz.yt.idcard.applet.android.exception;

/**
 * The card answered with a status word other than 0x9000.
 */
public class ISO7816Exception extends Exception {

    private final short sw;

    public ISO7816Exception(short sw) {
        // The mask yields the unsigned value, so 0x9002, which is negative as a short, prints as
        // SW=9002.
        super(String.format("SW=%04X", sw & 0xFFFF));
        this.sw = sw;
    }

    public short getSW() {
        return sw;
    }
}

/*
 * Names the curves a test command can target, each with the byte value() returns: 0x00 or 0x01.
 */
package uz.yt.idcard.applet.android.dto;

public enum Curve {
    /**
     * The byte sent as P1 of the test commands.
     */
    TEST((byte) 0x00),
    C((byte) 0x01);

    private final byte value;

    Curve(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}

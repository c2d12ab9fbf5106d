/*
 * Lifecycle stages keyed by the bytes 0x00 to 0x03; find maps a byte back to its constant and
 * falls back to BLANK for any unknown value.
 */
package uz.yt.idcard.applet.android.dto;

public enum State {
    BLANK((byte) 0x00),
    KEY_GENERATED((byte) 0x01),
    PKCS10_SIGNED((byte) 0x02),
    PERSONALIZED((byte) 0x03);

    public static State find(byte value) {
        for (State s : values())
            if (s.value == value)
                return s;
        return BLANK;
    }

    private final byte value;

    State(byte value) {
        this.value = value;
    }
}

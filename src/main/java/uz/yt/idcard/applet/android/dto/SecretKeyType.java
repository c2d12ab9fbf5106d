/*
 * Names the two secret derivations a key exchange can ask for; ECDH_X_SHA256 carries 0x00 and
 * ECDH_X_SHA carries 0x01.
 */
package uz.yt.idcard.applet.android.dto;

public enum SecretKeyType {
    /**
     * The byte sent as P2 of the key exchange: how the card derives the secret from the ECDH X.
     */
    ECDH_X_SHA256((byte) 0x00),
    ECDH_X_SHA((byte) 0x01);

    private final byte value;

    SecretKeyType(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}

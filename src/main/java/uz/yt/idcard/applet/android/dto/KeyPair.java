/*
 * Pairs the private and public key returned by the card's test key commands; no length is checked
 * here, and both arrays are stored as given.
 */
package uz.yt.idcard.applet.android.dto;

/**
 * A test key pair: the 32-byte private key and the 64-byte public key.
 */
public class KeyPair {

    private final byte[] privateKey;
    private final byte[] publicKey;

    public KeyPair(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}

/*
 * Holds the three identifier byte arrays read back from the card. The arrays are stored as passed
 * and the getters return them without copying, so callers share them with this object.
 */
package uz.yt.idcard.applet.android.dto;

import java.util.Arrays;

/**
 * Identifiers read from the card. A field the card did not send is null.
 */
public class CardIDInfo {

    private final byte[] cplc;
    private final byte[] hardwareUID;
    private final byte[] productID;

    public CardIDInfo(byte[] cplc, byte[] hardwareUID, byte[] productID) {
        this.cplc = cplc;
        this.hardwareUID = hardwareUID;
        this.productID = productID;
    }

    public byte[] getCPLC() {
        return cplc;
    }

    public byte[] getHardwareUID() {
        return hardwareUID;
    }

    public byte[] getProductID() {
        return productID;
    }

    @Override
    public String toString() {
        // Arrays.toString prints an absent field as "null" and each byte as signed decimal, so
        // 0xAA shows as -86.
        return "CardIDInfo{" +
                "cplc=" + Arrays.toString(cplc) +
                ", hardwareUID=" + Arrays.toString(hardwareUID) +
                ", productID=" + Arrays.toString(productID) +
                '}';
    }
}

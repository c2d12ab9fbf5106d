/*
 * Maps each card file kind to a one-byte identifier. find turns a byte back into its constant by
 * scanning values() in declaration order.
 */
package uz.yt.idcard.applet.android.dto;

import uz.yt.idcard.applet.android.exception.DataParseException;

public enum FileType {

    X500_NAME((byte) 0x20),
    SERIAL_NUMBER((byte) 0x21),
    VALIDITY((byte) 0x22),
    USER_CERTIFICATE((byte) 0x23),
    CA_CERTIFICATE((byte) 0x24),
    ROOT_CERTIFICATE((byte) 0x25),
    TRUSTED_CERTIFICATE_1((byte) 0x16),
    TRUSTED_CERTIFICATE_2((byte) 0x17),
    TRUSTED_CERTIFICATE_3((byte) 0x18),
    USER_DATA_1((byte) 0x39),
    USER_DATA_2((byte) 0x3A),
    USER_DATA_3((byte) 0x3B),
    USER_DATA_4((byte) 0x3C),
    USER_SECRET_1((byte) 0x1D),
    USER_SECRET_2((byte) 0x1E),
    USER_SECRET_3((byte) 0x1F);

    /**
     * A byte matching no constant raises DataParseException showing the value as two hex digits,
     * e.g. 0x07 gives "Unknown file type 0x07".
     */
    public static FileType find(byte value) throws DataParseException {
        for (FileType f : values())
            if (f.value == value)
                return f;

        throw new DataParseException(String.format("Unknown file type 0x%02X", value));
    }

    private final byte value;

    FileType(byte value) {
        this.value = value;
    }

    /**
     * Returns the raw identifier, the inverse of find for every declared constant.
     */
    public byte value() {
        return value;
    }
}

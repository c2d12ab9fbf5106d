/*
 * Thrown by Parser when a long-form length byte announces zero length bytes or more than two.
 */
package uz.yt.idcard.applet.android.exception;

/**
 * A TLV length byte is no valid length encoding.
 */
public class IllegalSizeValueException extends Exception {

    public IllegalSizeValueException(String message) {
        super(message);
    }
}

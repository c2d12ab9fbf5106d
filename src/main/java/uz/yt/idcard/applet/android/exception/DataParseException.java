/*
 * Signals an unreadable card reply, carrying either its own message or another exception as the
 * cause.
 */
package uz.yt.idcard.applet.android.exception;

/**
 * The card's response could not be parsed.
 */
public class DataParseException extends Exception {

    public DataParseException(String message) {
        super(message);
    }

    public DataParseException(Throwable cause) {
        super(cause);
    }
}

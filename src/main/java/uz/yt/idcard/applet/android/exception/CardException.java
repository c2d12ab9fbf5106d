/*
 * Wraps whatever the channel threw while sending, and keeps it as the cause.
 */
package uz.yt.idcard.applet.android.exception;

/**
 * A failure of the transport to the card, before any status word came back.
 */
public class CardException extends Exception {

    public CardException(Throwable cause) {
        super(cause);
    }
}

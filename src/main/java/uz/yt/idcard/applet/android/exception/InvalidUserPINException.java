/*
 * A status-word error for a rejected PIN that also reports how many attempts the card still
 * allows, as read from its reply.
 */
package uz.yt.idcard.applet.android.exception;

/**
 * The card rejected the user PIN; carries the tries it has left.
 */
public class InvalidUserPINException extends ISO7816Exception {

    private final int triesRemaining;

    public InvalidUserPINException(int triesRemaining, short sw) {
        super(sw);
        this.triesRemaining = triesRemaining;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }
}

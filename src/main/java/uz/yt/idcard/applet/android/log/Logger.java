/*
 * Defines two callbacks: one for each command going out and one for the response that comes back
 * to it.
 */
package uz.yt.idcard.applet.android.log;

import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;

/**
 * Receives every command sent to the card and every response it returns.
 */
public interface Logger {

    void log(CommandAPDU command);

    void log(ResponseAPDU response);
}

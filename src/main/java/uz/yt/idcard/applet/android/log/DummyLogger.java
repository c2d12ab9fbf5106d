/*
 * Implements Logger with empty methods, for when commands and responses need not be recorded.
 */
package uz.yt.idcard.applet.android.log;

import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;

/**
 * Logs nothing.
 */
public class DummyLogger implements Logger {

    @Override
    public void log(CommandAPDU command) {
    }

    @Override
    public void log(ResponseAPDU response) {
    }
}

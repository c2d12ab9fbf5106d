/*
 * Builds EImzoApplet instances over a card channel. get wraps the channel in a LoggableCardChannel
 * and sends a SELECT carrying the fixed applet identifier. It returns an EImzoAppletImpl bound to
 * that logging channel only when the status word is 0x9000. deselect sends the same SELECT header
 * with an empty data field and swallows every error. The logger is fixed at construction and is a
 * DummyLogger when none is given.
 */
package uz.yt.idcard.applet.android;

import uz.yt.idcard.applet.android.exception.CardException;
import uz.yt.idcard.applet.android.exception.ISO7816Exception;
import uz.yt.idcard.applet.android.log.DummyLogger;
import uz.yt.idcard.applet.android.log.LoggableCardChannel;
import uz.yt.idcard.applet.android.log.Logger;
import uz.yt.idcard.applet.android.smartcardio.CardChannel;
import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;

public class EImzoAppletFactory {

    /**
     * Sent as the SELECT data field by get; the applet on the card must match it for selection to
     * succeed.
     */
    private final byte[] APPLET_ID = {101, 105, 109, 122, 111, 97, 112, 112};

    private Logger logger;

    public EImzoAppletFactory() {
        logger = new DummyLogger();
    }

    public EImzoAppletFactory(Logger logger) {
        this.logger = logger;
    }

    public EImzoApplet get(CardChannel channel) throws CardException, ISO7816Exception {
        // The same wrapper is handed to the returned applet, so the SELECT and every later command
        // are logged.
        LoggableCardChannel loggableChannel = new LoggableCardChannel(logger, channel);
        // SELECT by DF name (CLA 0x00, INS 0xA4, P1 0x04, P2 0x00)
        ResponseAPDU response = loggableChannel.transmit(new CommandAPDU(
                0,
                164,
                4,
                0,
                APPLET_ID));

        // status word other than 0x9000 means the selection failed
        if ((short) response.getSW() != (short) 0x9000) {
            // Both sides are cast to short, so the int 0x9000 from getSW and the literal compare
            // equal after truncation to -28672; any other word is carried in the exception.
            throw new ISO7816Exception((short) response.getSW());
        }

        return new EImzoAppletImpl(loggableChannel);
    }

    public void deselect(CardChannel channel) {
        LoggableCardChannel loggableChannel = new LoggableCardChannel(logger, channel);
        CommandAPDU cmd = new CommandAPDU(
                0,
                164,
                4,
                0,
                new byte[0]);

        try {
            loggableChannel.transmit(cmd);
        } catch (Throwable t) {
            // deselect failures are ignored
        }
    }
}

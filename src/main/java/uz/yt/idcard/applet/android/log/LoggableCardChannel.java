/*
 * Decorates a CardChannel so every command is logged before it is transmitted and every response
 * after it returns. The response passes through unchanged, and close is forwarded without logging.
 */
package uz.yt.idcard.applet.android.log;

import uz.yt.idcard.applet.android.exception.CardException;
import uz.yt.idcard.applet.android.smartcardio.CardChannel;
import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;

public class LoggableCardChannel implements CardChannel {

    private final Logger logger;
    private final CardChannel channel;

    public LoggableCardChannel(Logger logger, CardChannel channel) {
        this.logger = logger;
        this.channel = channel;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        logger.log(command);

        // If the wrapped transmit throws CardException, the command has already been logged but no
        // response is, and the exception propagates to the caller.
        ResponseAPDU response = channel.transmit(command);

        logger.log(response);

        return response;
    }

    @Override
    public void close() throws CardException {
        channel.close();
    }
}

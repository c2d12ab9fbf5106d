/*
 * Adapts an FTReader slot to the CardChannel interface, sending each APDU to the named reader and
 * slot and rethrowing reader errors as CardException.
 */
package uz.yt.idcard.eimzo.ftoken

import com.zenlevex.readerScheme.FTException
import com.zenlevex.readerScheme.FTReader
import uz.yt.idcard.applet.android.exception.CardException
import uz.yt.idcard.applet.android.smartcardio.CardChannel
import uz.yt.idcard.applet.android.smartcardio.CommandAPDU
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU

class FTCardChannel(val reader: FTReader, val readerName: String?, val slotindex: Int) : CardChannel {
    override fun transmit(commandAPDU: CommandAPDU): ResponseAPDU {
        try {
            // The raw command bytes go to the reader, and its raw reply is wrapped as the
            // response.
            val rapdu = reader.readerXfr(readerName, slotindex, commandAPDU.getBytes())
            return ResponseAPDU(rapdu)
        } catch (e: FTException) {
            throw CardException(e)
        }

    }

    /**
     * Closing closes the whole named reader, not only this slot.
     */
    override  fun close() {
        try {
            reader.readerClose(readerName)
        } catch (e: FTException) {
            throw CardException(e)
        }
    }
}

// Stand-in for the Feitian reader SDK's FTReader, which can't be had here. With no reader to
// talk to, every call fails with FTException.
package com.zenlevex.readerScheme;

import android.content.Context;
import android.os.Handler;

public class FTReader {

    public FTReader(Context context, Handler handler, int type) {
    }

    public void readerFind() throws FTException {
        throw new FTException("no reader");
    }

    public void readerOpen(String name) throws FTException {
        throw new FTException("no reader");
    }

    public int readerGetSlotStatus(String name, int slot) throws FTException {
        throw new FTException("no reader");
    }

    public void readerPowerOn(String name, int slot) throws FTException {
        throw new FTException("no reader");
    }

    public byte[] readerXfr(String name, int slot, byte[] command) throws FTException {
        throw new FTException("no reader");
    }

    public void readerPowerOff(String name, int slot) throws FTException {
        throw new FTException("no reader");
    }

    public void readerClose(String name) throws FTException {
        throw new FTException("no reader");
    }
}

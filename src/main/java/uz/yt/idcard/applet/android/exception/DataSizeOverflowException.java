/*
 * Thrown by Parser when a length or a value would read beyond the array.
 */
package uz.yt.idcard.applet.android.exception;

/**
 * A TLV length runs past the end of the data.
 */
public class DataSizeOverflowException extends Exception {

    public DataSizeOverflowException(String message) {
        super(message);
    }
}

// Stand-in for the Feitian reader SDK's FTException: a reader call that failed.
package com.zenlevex.readerScheme;

public class FTException extends Exception {

    public FTException(String message) {
        super(message);
    }
}

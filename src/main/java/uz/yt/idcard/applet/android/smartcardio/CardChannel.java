/*
 * Abstracts the link to the card, so the applet code runs over any transport, including the tests'
 * scripted card.
 */
package uz.yt.idcard.applet.android.smartcardio;

import uz.yt.idcard.applet.android.exception.CardException;

/**
 * A logical channel to a card: sends one command APDU and returns the card's response.
 */
public interface CardChannel {

    ResponseAPDU transmit(CommandAPDU command) throws CardException;

    void close() throws CardException;
}

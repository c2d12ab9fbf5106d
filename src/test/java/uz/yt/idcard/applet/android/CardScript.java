/*
 * Scripts a card for the applet tests. Replies are queued as hex strings, status words included,
 * and served in order, while every sent command is recorded as hex. select runs the applet factory
 * against the script and then clears the record.
 */
package uz.yt.idcard.applet.android;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;

import uz.yt.idcard.applet.android.smartcardio.CardChannel;
import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;

/** A card that answers each command with the next queued response and keeps what was sent. */
class CardScript implements CardChannel {

    /**
     * Shared with the tests, so recorded commands compare as upper-case hex.
     */
    static final HexFormat HEX = HexFormat.of().withUpperCase();

    final List<String> sent = new ArrayList<>();
    private final Deque<String> replies = new ArrayDeque<>();

    CardScript then(String... hexReplies) {
        for (String reply : hexReplies) {
            replies.add(reply);
        }
        return this;
    }

    /** A card that has been selected: the first reply answers SELECT. */
    EImzoApplet select(String... hexReplies) throws Exception {
        then("9000").then(hexReplies);
        EImzoApplet applet = new EImzoAppletFactory().get(this);
        // Cleared so a test's command list starts after the SELECT.
        sent.clear();
        return applet;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) {
        sent.add(HEX.formatHex(command.getBytes()));
        // An exhausted queue makes removeFirst throw NoSuchElementException, so a test fails if
        // the code sends more commands than were scripted.
        return new ResponseAPDU(HEX.parseHex(replies.removeFirst()));
    }

    @Override
    public void close() {
    }
}

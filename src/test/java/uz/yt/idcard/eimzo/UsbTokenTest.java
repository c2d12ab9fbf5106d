/*
 * Exercises the app's usb_token_channel with a Feitian reader and a card from the standin package,
 * playing the Dart side through DartSide. Most reads go through send, whose reply list a test can
 * look at while it is still empty or leave pending, and are then awaited. The tests cover a good
 * read and sign, a wrong PIN and an unpersonalized card, and having no reader. They also cover a
 * read that waits for a card while other calls get USB_BUSY, and a reader unplugged during a read
 * or before it opened.
 */
package uz.yt.idcard.eimzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FeitianReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbTokenTest {

    /**
     * Card state that the app accepts as personalized; state 2 is used below for one it refuses.
     */
    private static final int PERSONALIZED = 3;

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartSide dart = new DartSide(activity);
    private final FeitianReaderStandIn reader = new FeitianReaderStandIn();

    /**
     * Sends usbRead without waiting, so a test can check the still-empty reply list or send
     * another call while this one is pending.
     */
    private List<DartSide.Reply> sendRead(String pin) {
        return dart.send("usb_token_channel", "usbRead", Map.of("pin", pin));
    }

    @Test
    public void readsTheCardsSerialIdNameAndValidity() throws Exception {
        reader.attach(activity, true);
        reader.insert(Tokens.card(PERSONALIZED));
        Map<?, ?> value = (Map<?, ?>) dart.await(sendRead(Tokens.PIN)).value;
        assertEquals("7A0011", value.get("serialNumber"));
        assertEquals("CAFE01", value.get("hardwareId"));
        assertArrayEquals(Tokens.X500.getBytes(StandardCharsets.UTF_8), (byte[]) value.get("x500Name"));
        assertEquals("2026010120301231", value.get("validity"));
    }

    @Test
    public void signsAndTheSignatureVerifies() throws Exception {
        reader.attach(activity, true);
        reader.insert(Tokens.card(PERSONALIZED));
        // Any 32 bytes serve as the hash, matching a P-256 digest length; the card signs them as
        // given.
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 3);
        Map<?, ?> value = (Map<?, ?>) dart.call("usb_token_channel", "usbSign", Map.of("pin", Tokens.PIN, "hash", hash)).value;
        assertEquals("7A0011", value.get("serialNumber"));
        assertTrue(Tokens.verifies(Tokens.KEY.getPublic(), hash, (String) value.get("signature")));
    }

    @Test
    public void answersAWrongPinAndAnUnpersonalizedCard() throws Exception {
        reader.attach(activity, true);
        reader.insert(Tokens.card(PERSONALIZED));
        DartSide.Reply wrong = dart.await(sendRead("9999"));
        assertEquals("USB_WRONG_PIN", wrong.code);
        // One wrong PIN out of the 10 tries Tokens.card gives leaves 9.
        assertEquals(Map.of("attemptsLeft", 9), wrong.details);

        reader.insert(Tokens.card(2));
        shadowOf(Looper.getMainLooper()).idle();
        // A card in state 2 is refused even with the right PIN.
        assertEquals("USB_NOT_PERSONALIZED", dart.await(sendRead(Tokens.PIN)).code);
    }

    @Test
    public void answersNotFoundWithoutAReader() throws Exception {
        // No reader is on the UsbManager, so the reader search finds nothing and the read is
        // answered with USB_NOT_FOUND.
        assertEquals("USB_NOT_FOUND", dart.await(sendRead(Tokens.PIN)).code);
    }

    @Test
    public void waitsForTheCardAndAnswersBusyMeanwhile() throws Exception {
        reader.attach(activity, true);
        List<DartSide.Reply> waiting = sendRead(Tokens.PIN);
        shadowOf(Looper.getMainLooper()).idle();
        // The reader is attached but empty, so the read keeps waiting: even after the looper is
        // idled, its reply list is still empty.
        assertTrue(waiting.isEmpty());
        // While that read is pending, a second read and even a sign with a wrong PIN get USB_BUSY,
        // so the busy answer comes before any PIN check.
        assertEquals("USB_BUSY", dart.await(sendRead(Tokens.PIN)).code);
        Map<String, Object> sign = Map.of("pin", "9999", "hash", new byte[32]);
        assertEquals("USB_BUSY", dart.call("usb_token_channel", "usbSign", sign).code);

        reader.insert(Tokens.card(PERSONALIZED));
        // Only the card going in completes the first read, and that read returns this card's
        // serial.
        assertEquals("7A0011", ((Map<?, ?>) dart.await(waiting).value).get("serialNumber"));
    }

    @Test
    public void answersDetachedWhenTheReaderIsUnplugged() throws Exception {
        reader.attach(activity, true);
        List<DartSide.Reply> waiting = sendRead(Tokens.PIN);
        shadowOf(Looper.getMainLooper()).idle();
        reader.detach(activity);
        // Detaching while the read waits for a card ends that read with USB_DETACHED.
        assertEquals("USB_DETACHED", dart.await(waiting).code);

        // Unplugged before it could be opened: the read gets the open failure.
        reader.attach(activity, true);
        List<DartSide.Reply> unopened = sendRead(Tokens.PIN);
        reader.detach(activity);
        assertEquals("io", dart.await(unopened).code);
    }
}

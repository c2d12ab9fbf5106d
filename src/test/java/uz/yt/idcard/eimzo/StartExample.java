/*
 * Walks once through the whole app as a printed example rather than a test, and asserts nothing.
 * It starts MainActivity, listens to the BAIK event stream, attaches a BAIK token, and then reads
 * and signs with it. It then plugs in a Feitian reader holding a personalized card, and reads and
 * signs with that. Each reply is printed, and both signatures are checked against Tokens.KEY with
 * the result printed. The main looper is idled after each attach or insert, before the next call.
 */
package uz.yt.idcard.eimzo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BaikTokenStandIn;
import standin.FeitianReaderStandIn;

/** Starts the app and, as the Dart side, talks to it over its channels (README: start the app). */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        List<Object> events = dart.listen("baik_token_events");
        // Called before any token is attached, so this prints the unavailable answer.
        System.out.println("baikAvailable: " + dart.call("baik_token_channel", "baikAvailable", null));

        BaikTokenStandIn token = Tokens.baik(Tokens.certificate());
        token.attach(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("baikAvailable after attach: " + dart.call("baik_token_channel", "baikAvailable", null));
        System.out.println("baik_token_events: " + events);

        // The reply map carries deviceSerial and the certificate bytes; only their length is
        // printed.
        Map<?, ?> read = (Map<?, ?>) dart.call("baik_token_channel", "baikRead", Map.of("pin", Tokens.PIN)).value;
        System.out.println("baikRead: deviceSerial " + read.get("deviceSerial")
                + ", certificate of " + ((byte[]) read.get("certificate")).length + " bytes");
        // The SHA-256 digest of "hello", 32 bytes, is the hash both tokens sign; the channels are
        // given the digest, not the message.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("hello".getBytes(StandardCharsets.UTF_8));
        Map<?, ?> signed = (Map<?, ?>) dart.call("baik_token_channel", "baikSign", Map.of("pin", Tokens.PIN, "hash", hash)).value;
        String wire = (String) signed.get("signature");
        // The BAIK reply puts s before r, so verifiesWire swaps the halves first; the USB
        // signature below is already r then s and goes to verifies directly.
        System.out.println("baikSign: signature (S then R) " + wire + ", verifies: "
                + Tokens.verifiesWire(hash, wire));

        FeitianReaderStandIn reader = new FeitianReaderStandIn();
        reader.attach(activity, true);
        // State 3 is the personalized card, the value UsbTokenTest names PERSONALIZED.
        reader.insert(Tokens.card(3));
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> card = (Map<?, ?>) dart.call("usb_token_channel", "usbRead", Map.of("pin", Tokens.PIN)).value;
        // The serial number and hardware id come back as hex strings, and the X.500 name as bytes,
        // decoded here as UTF-8.
        System.out.println("usbRead: serialNumber " + card.get("serialNumber") + ", hardwareId " + card.get("hardwareId")
                + ", x500Name " + new String((byte[]) card.get("x500Name"), StandardCharsets.UTF_8)
                + ", validity " + card.get("validity"));
        Map<?, ?> usbSigned = (Map<?, ?>) dart.call("usb_token_channel", "usbSign", Map.of("pin", Tokens.PIN, "hash", hash)).value;
        System.out.println("usbSign: serialNumber " + usbSigned.get("serialNumber") + ", signature " + usbSigned.get("signature")
                + ", verifies: " + Tokens.verifies(Tokens.KEY.getPublic(), hash, (String) usbSigned.get("signature")));
    }
}

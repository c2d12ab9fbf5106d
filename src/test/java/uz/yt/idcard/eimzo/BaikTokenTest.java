/*
 * Drives MainActivity's baik token channel under Robolectric. A token from Tokens is attached to
 * the activity, and DartSide calls baikRead and baikSign the way the Dart code would. The tests
 * check reply values, error codes and the token's recorded traffic.
 */
package uz.yt.idcard.eimzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BaikTokenStandIn;

@RunWith(RobolectricTestRunner.class)
public class BaikTokenTest {

    /**
     * setup() takes a fresh activity through create, start and resume, so its engine and channels
     * exist before each test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartSide dart = new DartSide(activity);

    private BaikTokenStandIn attach(byte[] certificate) {
        BaikTokenStandIn token = Tokens.baik(certificate);
        token.attach(activity);
        return token;
    }

    private DartSide.Reply read(String pin) throws Exception {
        return dart.call("baik_token_channel", "baikRead", Map.of("pin", pin));
    }

    private DartSide.Reply sign(byte[] hash) throws Exception {
        return dart.call("baik_token_channel", "baikSign", Map.of("pin", Tokens.PIN, "hash", hash));
    }

    @Test
    public void readsTheCertificateAndSerial() throws Exception {
        attach(Tokens.certificate());
        // The read reply is a map holding the certificate bytes and the device serial as a string.
        Map<?, ?> value = (Map<?, ?>) read(Tokens.PIN).value;
        assertArrayEquals(Tokens.certificate(), (byte[]) value.get("certificate"));
        assertEquals("00A1B2C3", value.get("deviceSerial"));
    }

    @Test
    public void signsAndTheSignatureVerifies() throws Exception {
        attach(Tokens.certificate());
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 7);
        Map<?, ?> value = (Map<?, ?>) sign(hash).value;
        String wire = (String) value.get("signature");
        assertEquals(128, wire.length());
        assertTrue(Tokens.verifiesWire(hash, wire));
        assertArrayEquals(Tokens.certificate(), (byte[]) value.get("certificate"));
    }

    @Test
    public void sendsALongHashInAcknowledgedChunksAndAsksAgainForAZeroComponent() throws Exception {
        BaikTokenStandIn token = attach(Tokens.certificate());
        token.zeroSignatures = 1;
        byte[] hash = new byte[64];
        Arrays.fill(hash, (byte) 9);
        String wire = (String) ((Map<?, ?>) sign(hash).value).get("signature");
        assertTrue(Tokens.verifiesWire(hash, wire));
        // The 64-byte hash goes out in two acknowledged chunks. Because the first signature has a
        // zero component, the whole sequence must appear once and then again after it.
        List<String> chunks = List.of("OUT 02 1/2", "IN 05", "OUT 02 2/2", "IN 05", "IN 07");
        int first = Collections.indexOfSubList(token.traffic, chunks);
        assertTrue(token.traffic.toString(), first >= 0);
        assertTrue(Collections.indexOfSubList(token.traffic.subList(first + 5, token.traffic.size()), chunks) >= 0);
    }

    @Test
    public void answersPinErrors() throws Exception {
        BaikTokenStandIn token = attach(Tokens.certificate());
        // An empty PIN is refused before any PIN command reaches the token, so no OUT 10 entry
        // appears.
        assertEquals("wrong_pin", read("").code);
        assertFalse(token.traffic.toString(), token.traffic.contains("OUT 10 1/1"));

        DartSide.Reply wrong = read("9999");
        assertEquals("wrong_pin", wrong.code);
        // The token's remaining tries come back as details under attemptsLeft.
        assertEquals(Map.of("attemptsLeft", 9), wrong.details);

        token.remainingTries = 0;
        assertEquals("locked", read(Tokens.PIN).code);
    }

    @Test
    public void answersNoTokenAndNoCertificate() throws Exception {
        // With nothing attached the reply is not_found; an empty certificate and the four-byte one
        // both give no_certificate.
        assertEquals("not_found", read(Tokens.PIN).code);
        attach(new byte[0]);
        assertEquals("no_certificate", read(Tokens.PIN).code);
        attach(new byte[]{0x04, 0x02, 0x01, 0x01});
        assertEquals("no_certificate", read(Tokens.PIN).code);
    }
}

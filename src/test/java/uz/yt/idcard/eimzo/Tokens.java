/*
 * Shared fixtures for the eimzo tests and the example. There is one PIN, and one P-256 key pair
 * made once when the class loads and used by every BAIK token and card. There is a filler
 * certificate, and a card whose files hold the serial, X.500 name and validity that UsbTokenTest
 * expects. Two helpers check the signature forms the app returns: verifies takes r then s in hex,
 * and verifiesWire first reorders the BAIK form, s then r, into that. The key is new on every run,
 * so a signature can only be verified, never compared with a fixed value.
 */
package uz.yt.idcard.eimzo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import standin.BaikTokenStandIn;
import standin.CardStandIn;
import uz.yt.idcard.applet.android.dto.FileType;

/** Tokens for the tests and the example, and the check of their signatures. */
final class Tokens {

    static final String PIN = "1234";
    /** An X.500 name of over 128 bytes, so that it is read in two chunks. */
    static final String X500 = "CN=Test User,SURNAME=User,GIVENNAME=Test,SERIALNUMBER=12345678901234,O=Test Organization,OU=Signing,L=Tashkent,ST=Tashkent city,C=UZ";
    /** The tokens' EC key (P-256). */
    static final KeyPair KEY = ecKey();

    private Tokens() {
    }

    private static KeyPair ecKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is P-256, so r and s are 32 bytes, 64 hex digits, each; verifiesWire
            // relies on that when it splits at 64.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A DER SEQUENCE of 200 bytes, as a certificate starts. */
    static byte[] certificate() {
        // 0x30 followed by 0x81 and a length byte is a DER SEQUENCE header with a one-byte
        // long-form length, here 200. So the array is 3 header bytes plus 200 content bytes, 203
        // in all.
        byte[] der = new byte[203];
        der[0] = 0x30;
        der[1] = (byte) 0x81;
        der[2] = (byte) 200;
        Arrays.fill(der, 3, der.length, (byte) 0x5A);
        return der;
    }

    static BaikTokenStandIn baik(byte[] certificate) {
        // The BAIK token parses this serial as hex when it is asked for it, so the serial must
        // have an even number of hex digits; 10 is the try limit.
        return new BaikTokenStandIn("00A1B2C3", PIN, 10, certificate, KEY);
    }

    /** A personalized card whose files hold the serial number, X.500 name and validity. */
    static CardStandIn card(int state) {
        Map<Byte, byte[]> files = Map.of(
                FileType.SERIAL_NUMBER.value(), HexFormat.of().parseHex("7A0011"),
                FileType.X500_NAME.value(), X500.getBytes(StandardCharsets.UTF_8),
                FileType.VALIDITY.value(), HexFormat.of().parseHex("20260101" + "20301231"));
        // The PIN with 10 tries, so one wrong PIN leaves 9 attempts; CAFE01 is the hardware id
        // that a read reports.
        return new CardStandIn(PIN, 10, state, files, HexFormat.of().parseHex("CAFE01"), KEY);
    }

    /** Whether a BAIK wire signature (S then R, in hex) is the tokens' key's signature over the hash. */
    static boolean verifiesWire(byte[] hash, String wire) throws Exception {
        // Example: for wire = S (64 hex digits) followed by R (64), substring(64) is R and
        // substring(0, 64) is S, giving R then S for verifies. This needs each half to be exactly
        // 64 digits.
        return verifies(KEY.getPublic(), hash, wire.substring(64) + wire.substring(0, 64));
    }

    /** Whether r followed by s, in hex, is the key's ECDSA signature over the hash. */
    static boolean verifies(PublicKey key, byte[] hash, String rsHex) throws Exception {
        // P1363 format is the raw r followed by s, 64 bytes for P-256, not DER; NONEwith means the
        // hash is used as given and not digested again.
        Signature verifier = Signature.getInstance("NONEwithECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(hash);
        return verifier.verify(HexFormat.of().parseHex(rsHex));
    }
}

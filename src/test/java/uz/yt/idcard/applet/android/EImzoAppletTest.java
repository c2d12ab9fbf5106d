/*
 * Exercises EImzoApplet through CardScript: each test queues the card's hex replies, calls applet
 * methods, and compares the results and the exact command bytes. The expected commands show the
 * protocol. INS 00 reads information chosen by P1. File commands carry the file code in P1 and a
 * chunk index in P2. PIN commands first read the PIN info to learn the PIN size.
 */
package uz.yt.idcard.applet.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static uz.yt.idcard.applet.android.CardScript.HEX;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uz.yt.idcard.applet.android.dto.AppletStateInfo;
import uz.yt.idcard.applet.android.dto.CardIDInfo;
import uz.yt.idcard.applet.android.dto.Curve;
import uz.yt.idcard.applet.android.dto.FileInfo;
import uz.yt.idcard.applet.android.dto.FileType;
import uz.yt.idcard.applet.android.dto.KeyPair;
import uz.yt.idcard.applet.android.dto.SecretKeyType;
import uz.yt.idcard.applet.android.dto.State;
import uz.yt.idcard.applet.android.exception.DataParseException;
import uz.yt.idcard.applet.android.exception.FileNotFoundException;
import uz.yt.idcard.applet.android.exception.ISO7816Exception;
import uz.yt.idcard.applet.android.exception.InvalidUserPINException;
import uz.yt.idcard.applet.android.log.Logger;
import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;

public class EImzoAppletTest {

    /**
     * Tag 0x81 holds 0x00 = 3 and 0x02 = 3. The state test shows that 0x00 inside 0x81 is the PIN
     * size, so PINs are sent as three bytes.
     */
    private static final String PIN_INFO_SIZE_3 = "8106000103020103";

    @Test
    public void selectsAndDeselectsTheApplet() throws Exception {
        CardScript card = new CardScript().then("9000");
        new EImzoAppletFactory().get(card);
        // SELECT by name, INS A4 with P1 04, carrying the eight-byte application identifier.
        assertEquals(List.of("00A404000865696D7A6F617070"), card.sent);

        CardScript absent = new CardScript().then("6A82");
        ISO7816Exception e = assertThrows(ISO7816Exception.class, () -> new EImzoAppletFactory().get(absent));
        assertEquals((short) 0x6A82, e.getSW());

        CardScript deselected = new CardScript();
        new EImzoAppletFactory().deselect(deselected);
        // Deselect is a SELECT with no data, so it sends only the four header bytes.
        assertEquals(List.of("00A40400"), deselected.sent);
    }

    @Test
    public void readsAppletStateCardIdAndFileSystem() throws Exception {
        CardScript card = new CardScript();
        // First reply: 00 = 0102 is the version and 08 = 03 is the state. Inside 81, tags 00 to 03
        // give size 3, validated 1, tries 2 and max 3. Inside 80 are the memory sizes 1000, 0200
        // and 0100.
        EImzoApplet applet = card.select(
                "00020102080103810C000103010101020102030103800C0002100001020200020201009000",
                "0102AABB0302CCDD02011F9000",
                "820D3902000A11030300FF21020010" + "9000");

        AppletStateInfo state = applet.getAppletStateInfo();
        assertEquals(0x0102, state.getVersion());
        assertEquals(State.PERSONALIZED, state.getState());
        assertEquals(3, state.getUserPIN().getSize());
        assertTrue(state.getUserPIN().isValidated());
        assertEquals(2, state.getUserPIN().getTriesRemaining());
        assertEquals(3, state.getUserPIN().getMaxTryLimit());
        assertEquals(0x1000, state.getMemory().getPersistentSize());
        assertEquals(0x0200, state.getMemory().getTransientResetSize());
        assertEquals(0x0100, state.getMemory().getTransientDeselectSize());

        // In the second reply, tags 01, 03 and 02 fill CPLC, hardware UID and product ID, whatever
        // their order on the wire.
        CardIDInfo id = applet.getCardIDInfo();
        assertArrayEquals(HEX.parseHex("AABB"), id.getCPLC());
        assertArrayEquals(HEX.parseHex("CCDD"), id.getHardwareUID());
        assertArrayEquals(HEX.parseHex("1F"), id.getProductID());

        // USER_DATA_1's code 0x39 holds USER_RW and OTHERS_R, SERIAL_NUMBER's 0x21 only OTHERS_R;
        // the 3-byte entry is skipped.
        FileInfo[] files = applet.getFileSystemInfo().getFiles();
        // Each entry of the 13-byte 0x82 pairs a file-code tag with a two-byte size, so 0x39's
        // 000A is the 10 checked here.
        assertEquals(2, files.length);
        assertEquals(FileType.USER_DATA_1, files[0].getFileType());
        assertEquals(10, files[0].getSize());
        assertTrue(files[0].isUserCanReadWrite());
        assertTrue(files[0].isOthersCanRead());
        assertEquals(FileType.SERIAL_NUMBER, files[1].getFileType());
        assertFalse(files[1].isUserCanReadWrite());
        assertTrue(files[1].isOthersCanRead());
        // P1 of INS 00 selects the information: 00 applet state, 01 card IDs, 04 file system.
        assertEquals(List.of("80000000", "80000100", "80000400"), card.sent);
    }

    @Test
    public void readsFilesInChunksOf128() throws Exception {
        String chunk = "AB".repeat(128);
        CardScript card = new CardScript();
        // Each size reply comes first. 0100 is 256, read as two chunks; 012C is 300, read as 128 +
        // 128 + 44 in three chunks.
        EImzoApplet applet = card.select("01009000", chunk + "9000", chunk + "9000",
                "012C9000", chunk + "9000", chunk + "9000", "CD".repeat(44) + "9000");

        ByteArrayOutputStream exact = new ByteArrayOutputStream();
        assertEquals(256, applet.readFile(FileType.VALIDITY, exact));
        assertEquals(256, exact.size());
        ByteArrayOutputStream remainder = new ByteArrayOutputStream();
        assertEquals(300, applet.readFile(FileType.X500_NAME, remainder));
        assertEquals((byte) 0xCD, remainder.toByteArray()[299]);
        // INS 09 asks for the size and INS 0A reads a chunk. P1 is the file code (0x22 or 0x20)
        // and P2 the chunk index, counting from 0.
        assertEquals(List.of("80092200", "800A2200", "800A2201",
                "80092000", "800A2000", "800A2001", "800A2002"), card.sent);

        CardScript missing = new CardScript();
        EImzoApplet noFile = missing.select("6A82");
        FileNotFoundException e = assertThrows(FileNotFoundException.class,
                () -> noFile.readFile(FileType.USER_CERTIFICATE, new ByteArrayOutputStream()));
        assertEquals(FileType.USER_CERTIFICATE, e.getFileType());
        assertEquals((short) 0x6A82, e.getSW());
        // The failed size query ends the read before any chunk is requested.
        assertEquals(1, missing.sent.size());
    }

    @Test
    public void writesFilesInChunksOf128AndDeletes() throws Exception {
        CardScript card = new CardScript();
        // Seven successes cover the six write commands and the first delete; the last reply fails
        // the second delete.
        EImzoApplet applet = card.select("9000", "9000", "9000", "9000", "9000", "9000", "9000", "6A82");
        applet.writeFile(FileType.USER_DATA_1, new byte[256]);
        applet.writeFile(FileType.USER_DATA_2, new byte[130]);
        applet.deleteFile(FileType.USER_DATA_1);
        assertThrows(ISO7816Exception.class, () -> applet.deleteFile(FileType.USER_DATA_2));

        List<String> headers = new ArrayList<>();
        for (String apdu : card.sent) {
            headers.add(apdu.substring(0, Math.min(10, apdu.length())));
        }
        // Each write starts with INS 07 and a two-byte size, then INS 08 chunks with P2 as the
        // index, so 130 bytes go as 128 and 2. INS 0B deletes with no data.
        assertEquals(List.of("8007390002", "8008390080", "8008390180",
                "80073A0002", "80083A0080", "80083A0102", "800B3900", "800B3A00"), headers);
        // The announced size of the 256-byte file is 0x0100.
        assertTrue(card.sent.get(0).endsWith("0100"));
        // Fourteen hex characters: five header bytes plus the last 2 data bytes.
        assertEquals(14, card.sent.get(5).length());
    }

    @Test
    public void validatesChangesAndPersonalizesThePinAsBcd() throws Exception {
        CardScript card = new CardScript();
        // Every PIN call except resetValidation is preceded by a PIN info read (INS 00, P1 02), so
        // PIN info replies are interleaved with the results.
        EImzoApplet applet = card.select(PIN_INFO_SIZE_3 + "9000", "9000",
                PIN_INFO_SIZE_3 + "9000", "8103020101" + "9002",
                PIN_INFO_SIZE_3 + "9000", "9000", "9000",
                PIN_INFO_SIZE_3 + "9000", "9000", PIN_INFO_SIZE_3 + "9000");

        applet.validatePIN("1234");
        // The reply 81 03 02 01 01 with status 9002 carries tries 1 under tag 02.
        InvalidUserPINException wrong = assertThrows(InvalidUserPINException.class, () -> applet.validatePIN("99"));
        assertEquals(1, wrong.getTriesRemaining());
        assertEquals((short) 0x9002, wrong.getSW());
        applet.changePIN("1234", "567890");
        applet.resetValidation();
        applet.personalize("42");
        // Digits are packed two per byte and left-padded with zeros to the three-byte size, so
        // 1234 becomes 001234 and 99 becomes 000099. changePIN sends the old PIN, then the new
        // one.
        assertEquals(List.of("80000200", "8005000003001234", "80000200", "8005000003000099",
                "80000200", "8006000006001234567890", "80170000", "80000200", "8011000003000042"), card.sent);
        // A non-decimal digit raises NumberFormatException; the last queued PIN info reply is
        // there for this call.
        assertThrows(NumberFormatException.class, () -> applet.validatePIN("12a4"));
    }

    @Test
    public void generatesKeysSignsAndExchanges() throws Exception {
        CardScript card = new CardScript();
        EImzoApplet applet = card.select("04AA9000", "04BB9000", "51529000", "CC9000", "DD9000");
        assertArrayEquals(HEX.parseHex("04AA"), applet.generateKeyPair());
        assertArrayEquals(HEX.parseHex("04BB"), applet.getPublicKey());
        assertArrayEquals(HEX.parseHex("5152"), applet.signHash(HEX.parseHex("0102")));
        assertArrayEquals(HEX.parseHex("CC"), applet.keyExchange(HEX.parseHex("04EE"), SecretKeyType.ECDH_X_SHA));
        assertArrayEquals(HEX.parseHex("DD"), applet.getEncryptedSignedCPLC(HEX.parseHex("77")));
        // Signing sends the hash as data with INS 03. Key exchange reuses INS 13 with P1 01 and P2
        // = 01 for ECDH_X_SHA. The encrypted CPLC request is INS 00 with P1 05.
        assertEquals(List.of("80020000", "80130000", "80030000020102", "801301010204EE", "800005000177"), card.sent);
    }

    @Test
    public void erasesWithTheChallengeAnswer() throws Exception {
        CardScript card = new CardScript();
        EImzoApplet applet = card.select("C0FFEE9000", "9000", "6982");
        assertArrayEquals(HEX.parseHex("C0FFEE"), applet.eraseChallenge());
        applet.erase(HEX.parseHex("AB"));
        ISO7816Exception e = assertThrows(ISO7816Exception.class, () -> applet.erase(HEX.parseHex("AB")));
        assertEquals((short) 0x6982, e.getSW());
        // The challenge is INS 01 with P1 00. The answer goes with P1 01, and a 6982 reply
        // surfaces with its status word.
        assertEquals(List.of("80010000", "8001010001AB", "8001010001AB"), card.sent);
    }

    @Test
    public void runsTheTestCommandsOnACurve() throws Exception {
        // 96 bytes: the first 32 become the private key and the other 64 the public key.
        String pair = "11".repeat(32) + "22".repeat(64);
        CardScript card = new CardScript();
        EImzoApplet applet = card.select(pair + "9000", pair + "9000", "AA9000", "BB9000", "11229000");
        KeyPair generated = applet.testGenerateKeyPair(Curve.C);
        assertArrayEquals(HEX.parseHex("11".repeat(32)), generated.getPrivateKey());
        assertArrayEquals(HEX.parseHex("22".repeat(64)), generated.getPublicKey());
        assertArrayEquals(HEX.parseHex("22".repeat(64)),
                applet.testGeneratePublicKey(Curve.TEST, HEX.parseHex("11")).getPublicKey());
        assertArrayEquals(HEX.parseHex("AA"), applet.testSignHash(Curve.C, HEX.parseHex("01"), HEX.parseHex("02")));
        assertArrayEquals(HEX.parseHex("BB"),
                applet.testSignHashK(Curve.TEST, HEX.parseHex("01"), HEX.parseHex("02"), HEX.parseHex("03")));
        // A two-byte reply cannot be split into 32 and 64 bytes, so parsing fails.
        assertThrows(DataParseException.class, () -> applet.testGenerateKeyPair(Curve.C));
        // P1 carries the curve byte, 01 for C and 00 for TEST. Several inputs are sent
        // concatenated, so 01, 02 and 03 become 010203.
        assertEquals(List.of("80150101", "801500000111", "80160101020102",
                "8016000003010203", "80150101"), card.sent);
    }

    @Test
    public void logsEveryCommandAndResponse() throws Exception {
        List<String> log = new ArrayList<>();
        Logger logger = new Logger() {
            @Override
            public void log(CommandAPDU command) {
                log.add(">" + HEX.formatHex(command.getBytes()));
            }

            @Override
            public void log(ResponseAPDU response) {
                // Data and status word are joined, so the empty SELECT reply logs as <9000.
                log.add("<" + HEX.formatHex(response.getData()) + String.format("%04X", response.getSW()));
            }
        };
        CardScript card = new CardScript().then("9000", "04BB9000");
        new EImzoAppletFactory(logger).get(card).getPublicKey();
        // The SELECT exchange is logged too, ahead of the applet's own command.
        assertEquals(List.of(">00A404000865696D7A6F617070", "<9000", ">80130000", "<04BB9000"), log);
    }

    @Test
    public void malformedTlvIsADataParseException() throws Exception {
        CardScript card = new CardScript();
        // 00 05 claims five bytes with none following. 85 asks for five length bytes. 02 03 AA
        // claims three bytes but holds one.
        EImzoApplet applet = card.select("00059000", "0085019000", "0203AA9000");
        // Both kinds of TLV failure reach the caller as DataParseException.
        assertThrows(DataParseException.class, applet::getAppletStateInfo);
        assertThrows(DataParseException.class, applet::getCardIDInfo);
        assertThrows(DataParseException.class, applet::getUserPINInfo);
    }
}

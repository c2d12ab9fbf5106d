/*
 * Checks Parser and TV.find on a three-level nested sample and on a two-byte long-form length.
 */
package uz.yt.idcard.applet.android.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HexFormat;

import org.junit.Test;

public class ParserTest {

    @Test
    public void nestsConstructedTagsAndFindsByPath() throws Exception {
        // 0x81 holds 0x82 which holds 0x05; the outer length uses the 0x81 long form.
        TV[] tvs = Parser.parse(HexFormat.of().parseHex("0101AA" + "818105820305" + "01BB"));
        // Only two, because 01BB lies inside the five-byte value of 0x81 and not at top level.
        assertEquals(2, tvs.length);
        assertArrayEquals(new byte[]{(byte) 0xBB}, TV.find(tvs, (byte) 0x81, new byte[]{(byte) 0x82, 0x05}).getValue());
        assertArrayEquals(new byte[]{(byte) 0xAA}, TV.find(tvs, (byte) 0x01, new byte[0]).getValue());
        // 0x05 sits under 0x82 rather than directly under 0x81, so this path fails.
        assertNull(TV.find(tvs, (byte) 0x81, new byte[]{0x05}));
        // The length 82 01 2C gives a 300-byte value.
        assertEquals(300, Parser.parse(HexFormat.of().parseHex("0482012C" + "00".repeat(300)))[0].getValue().length);
    }
}

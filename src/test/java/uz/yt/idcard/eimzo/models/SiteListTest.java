/*
 * Checks that SiteList returns a stored site's signature by host name, and that a host that was
 * never put throws NullPointerException instead of returning null.
 */
package uz.yt.idcard.eimzo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SiteListTest {

    @Test
    public void givesTheStoredSitesSignature() {
        SiteList sites = new SiteList();
        sites.put("example.uz", new Site("3045022100"));
        assertEquals("3045022100", sites.getSiteSignature("example.uz"));
        assertThrows(NullPointerException.class, () -> sites.getSiteSignature("absent.uz"));
    }
}

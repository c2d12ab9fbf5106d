/*
 * Maps string keys to Site entries and reads one entry's signature.
 */
package uz.yt.idcard.eimzo.models;

import java.util.HashMap;

public class SiteList extends HashMap<String, Site> {

    public String getSiteSignature(String key) {
        // An absent key makes get return null, so this throws NullPointerException.
        return this.get(key).getSignature();
    }
}

/*
 * Value object holding one site's signature string, set once in the constructor and never changed.
 */
package uz.yt.idcard.eimzo.models;

/**
 * A site known to the app, with its stored signature.
 */
public class Site {

    private final String signature;

    public Site(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}

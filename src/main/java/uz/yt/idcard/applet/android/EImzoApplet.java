/*
 * Declares the operations a caller can run against the card applet: reading applet state, file
 * system, ID and memory info; sizing, reading, writing and deleting typed files; PIN status,
 * validation, change and reset; key generation, hash signing, key exchange, erase and
 * personalization; plus test calls that take a curve and explicit key material. Instances come
 * from EImzoAppletFactory.get, which has already selected the applet on the channel before
 * returning one. Every method declares CardException and ISO7816Exception, and methods that return
 * parsed objects also declare DataParseException.
 */
package uz.yt.idcard.applet.android;

import java.io.IOException;
import java.io.OutputStream;

import uz.yt.idcard.applet.android.dto.AppletStateInfo;
import uz.yt.idcard.applet.android.dto.CardIDInfo;
import uz.yt.idcard.applet.android.dto.Curve;
import uz.yt.idcard.applet.android.dto.FileSystemInfo;
import uz.yt.idcard.applet.android.dto.FileType;
import uz.yt.idcard.applet.android.dto.KeyPair;
import uz.yt.idcard.applet.android.dto.MemoryInfo;
import uz.yt.idcard.applet.android.dto.SecretKeyType;
import uz.yt.idcard.applet.android.dto.UserPINInfo;
import uz.yt.idcard.applet.android.exception.CardException;
import uz.yt.idcard.applet.android.exception.DataParseException;
import uz.yt.idcard.applet.android.exception.ISO7816Exception;
import uz.yt.idcard.applet.android.exception.InvalidUserPINException;

public interface EImzoApplet {

    AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception, DataParseException;

    FileSystemInfo getFileSystemInfo() throws CardException, ISO7816Exception, DataParseException;

    CardIDInfo getCardIDInfo() throws CardException, ISO7816Exception, DataParseException;

    short getFileSize(FileType fileType) throws CardException, ISO7816Exception, DataParseException;

    /**
     * Writes the file content into the caller's OutputStream instead of returning it, so
     * IOException from that stream is declared alongside the card errors.
     */
    short readFile(FileType fileType, OutputStream outputStream) throws CardException, ISO7816Exception, DataParseException, IOException;

    /**
     * writeFile and deleteFile return nothing parsed, so unlike the readers they declare no
     * DataParseException.
     */
    void writeFile(FileType fileType, byte[] content) throws CardException, ISO7816Exception;

    void deleteFile(FileType fileType) throws CardException, ISO7816Exception;


    void resetValidation() throws CardException, ISO7816Exception;

    UserPINInfo getUserPINInfo() throws CardException, ISO7816Exception, DataParseException;

    /**
     * Takes the PIN as a String and declares both InvalidUserPINException and
     * NumberFormatException, so callers must handle a rejected PIN separately from a malformed
     * one.
     */
    void validatePIN(String pin) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException, NumberFormatException;

    void changePIN(String oldPin, String newPin) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException, NumberFormatException;


    byte[] getPublicKey() throws CardException, ISO7816Exception;


    byte[] generateKeyPair() throws CardException, ISO7816Exception;


    byte[] signHash(byte[] hash) throws CardException, ISO7816Exception;


    byte[] getEncryptedSignedCPLC(byte[] nonce) throws CardException, ISO7816Exception;


    byte[] eraseChallenge() throws CardException, ISO7816Exception;

    byte[] keyExchange(byte[] peerPublicKey, SecretKeyType secretKeyType) throws CardException, ISO7816Exception;


    void erase(byte[] encryptedCVCandPIN) throws CardException, ISO7816Exception;


    void personalize(String cvc) throws CardException, ISO7816Exception, DataParseException, NumberFormatException;


    MemoryInfo getMemoryInfo() throws CardException, ISO7816Exception, DataParseException;

    /**
     * The two key-pair test calls return a parsed KeyPair and so declare DataParseException, while
     * the signing tests return raw bytes; testSignHashK takes the extra k array on top of
     * testSignHash's arguments.
     */
    KeyPair testGenerateKeyPair(Curve curveID) throws CardException, ISO7816Exception, DataParseException;

    KeyPair testGeneratePublicKey(Curve curveID, byte[] privateKeyData) throws CardException, ISO7816Exception, DataParseException;

    byte[] testSignHash(Curve curveID, byte[] privateKeyData, byte[] hash) throws CardException, ISO7816Exception;

    byte[] testSignHashK(Curve curveID, byte[] privateKeyData, byte[] hash, byte[] k) throws CardException, ISO7816Exception;

}

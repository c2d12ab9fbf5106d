/*
 * Implements the host side of a smart-card applet protocol over a CardChannel: each public method
 * builds one or more CommandAPDUs with class byte 0x80, an instruction byte and P1/P2 selectors,
 * sends them and turns the ResponseAPDU into a result. A status word of 0x9000 counts as success,
 * and any other status becomes an ISO7816Exception that carries it, with narrower exceptions for a
 * missing file and a failed PIN check. Info replies are parsed into tag-value lists by Parser and
 * read through TV.find, and private helpers fall back to zero or false when an entry is absent or
 * has the wrong length. Files move in 128-byte chunks numbered through P2, and PIN operations
 * first ask the card for the PIN length so the digits can be packed into that many BCD bytes. The
 * only state is the channel given to the constructor.
 */
package uz.yt.idcard.applet.android;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import uz.yt.idcard.applet.android.dto.AppletStateInfo;
import uz.yt.idcard.applet.android.dto.CardIDInfo;
import uz.yt.idcard.applet.android.dto.Curve;
import uz.yt.idcard.applet.android.dto.FileInfo;
import uz.yt.idcard.applet.android.dto.FileSystemInfo;
import uz.yt.idcard.applet.android.dto.FileType;
import uz.yt.idcard.applet.android.dto.KeyPair;
import uz.yt.idcard.applet.android.dto.MemoryInfo;
import uz.yt.idcard.applet.android.dto.SecretKeyType;
import uz.yt.idcard.applet.android.dto.State;
import uz.yt.idcard.applet.android.dto.UserPINInfo;
import uz.yt.idcard.applet.android.exception.CardException;
import uz.yt.idcard.applet.android.exception.DataParseException;
import uz.yt.idcard.applet.android.exception.DataSizeOverflowException;
import uz.yt.idcard.applet.android.exception.FileNotFoundException;
import uz.yt.idcard.applet.android.exception.ISO7816Exception;
import uz.yt.idcard.applet.android.exception.IllegalSizeValueException;
import uz.yt.idcard.applet.android.exception.InvalidUserPINException;
import uz.yt.idcard.applet.android.smartcardio.CardChannel;
import uz.yt.idcard.applet.android.smartcardio.CommandAPDU;
import uz.yt.idcard.applet.android.smartcardio.ResponseAPDU;
import uz.yt.idcard.applet.android.tlv.Parser;
import uz.yt.idcard.applet.android.tlv.TV;

/**
 * Every public method here makes its own complete exchange on the channel, and none depends on an
 * earlier call having been made.
 */
class EImzoAppletImpl implements EImzoApplet {
    /**
     * Instruction 0x00 reads card information, and the P1 values below choose which block comes
     * back; with P1 0x05 the command also carries a nonce as data.
     */
    private final byte INS_GET_INFO = 0x00;
    private final byte P1_GET_INFO_APPLET_STATE = 0x00;
    private final byte P1_GET_INFO_CARD_ID = 0x01;
    private final byte P1_GET_INFO_USER_PIN = 0x02;
    private final byte P1_GET_INFO_MEMORY = 0x03;
    private final byte P1_GET_INFO_FILESYSTEM = 0x04;
    private final byte P1_GET_ENCRYPTED_SIGNED_CPLC = 0x05;

    /**
     * Erase takes two commands under one INS: P1 0x00 asks the card for challenge data, and P1
     * 0x01 sends the caller's response bytes.
     */
    private final byte INS_ERASE = 0x01;
    private final byte P1_ERASE_GENERATE_CHALLENGE = 0x00;
    private final byte P1_ERASE_VALIDATE_CHALLENGE = 0x01;

    private final byte INS_GENERATE_KEYPAIR = 0x02;
    private final byte INS_SIGN_HASH = 0x03;
    private final byte INS_VALIDATE_PIN = 0x05;
    private final byte INS_CHANGE_PIN = 0x06;
    private final byte INS_RESET_VALIDATION = 0x17;

    /**
     * File commands pass the FileType value as P1; create, write and read also use P2 or command
     * data as shown in writeFile and readFile.
     */
    private final byte INS_CREATE_FILE = 0x07;
    private final byte INS_WRITE_FILE = 0x08;
    private final byte INS_GET_FILE_SIZE = 0x09;
    private final byte INS_READ_FILE = 0x0A;
    private final byte INS_DELETE_FILE = 0x0B;

    private final byte INS_PERSONALIZE = 0x11;

    /**
     * P1 chooses between returning the card's public key and running ECDH; for ECDH the P2 byte
     * comes from SecretKeyType.value() rather than from these constants.
     */
    private final byte INS_KEY_EXCHANGE = 0x13;
    private final byte P1_KEY_EXCHANGE_PUBLIC_KEY = 0x00;
    private final byte P1_KEY_EXCHANGE_ECDH = 0x01;
    private final byte P2_KEY_EXCHANGE_ECDH_X_SHA256 = 0x00;
    private final byte P2_KEY_EXCHANGE_ECDH_X_SHA = 0x01;

    /**
     * The test commands take P1 from Curve.value(), and P2 chooses between a caller-supplied value
     * and one the card creates.
     */
    private final byte INS_TEST_GENERATE_KEYPAIR = 0x15;
    private final byte P1_TEST_GENERATE_KEYPAIR_CURVE_TEST = 0x00;
    private final byte P1_TEST_GENERATE_KEYPAIR_CURVE_C = 0x01;
    private final byte P2_TEST_GENERATE_KEYPAIR_LOAD_PRIVATE_KEY = 0x00;
    private final byte P2_TEST_GENERATE_KEYPAIR_GENERATE_PRIVATE_KEY = 0x01;

    private final byte INS_TEST_SIGN_HASH = 0x16;

    private final byte P1_TEST_SIGN_HASH_CURVE_TEST = 0x00;
    private final byte P1_TEST_SIGN_HASH_CURVE_C = 0x01;
    private final byte P2_TEST_SIGN_HASH_LOAD_CONSTANT_K = 0x00;
    private final byte P2_TEST_SIGN_HASH_GENERATE_RANDOM_K = 0x01;

    /**
     * Top-level tags of the applet state and card ID replies; each is looked up with an empty
     * selector.
     */
    private final byte TAG_VERSION = (byte) 0x00;
    private final byte TAG_CPLC = (byte) 0x01;
    private final byte TAG_PRODUCT_ID = (byte) 0x02;
    private final byte TAG_HARDWARE_UID = (byte) 0x03;
    private final byte TAG_APPLET_STATE = (byte) 0x08;

    /**
     * Group tags for the memory, user PIN and file system entries; the first two are read with the
     * one-byte selectors below, and the third through its nested TVs.
     */
    private final byte TAG_MEMORY = (byte) 0x80;

    private final byte TAG_USERPIN = (byte) 0x81;

    private final byte TAG_FILESYSTEM = (byte) 0x82;

    /**
     * Selectors under TAG_USERPIN; each value is expected to be one byte long.
     */
    private final byte TAG_PIN_SIZE = (byte) 0x00;
    private final byte TAG_PIN_STATE = (byte) 0x01;
    private final byte PIN_STATE_VALUE_PIN_NOT_VALIDATED = (byte) 0x00;
    private final byte PIN_STATE_VALUE_PIN_VALIDATED = (byte) 0x01;
    private final byte TAG_PIN_TRIES_REMAINING = (byte) 0x02;
    private final byte TAG_PIN_TRY_LIMIT = (byte) 0x03;

    /**
     * PIN status words from the card. SW_PIN_VALIDATION_FAIL is matched in validatePIN and
     * changePIN, where the failing reply still carries a PIN info list.
     */
    private final short SW_PIN_NOT_DEFINED = (short) 0x9001;
    private final short SW_PIN_VALIDATION_FAIL = (short) 0x9002;
    private final short SW_PIN_NEW_VALUE_BAD = (short) 0x9003;

    /**
     * Selectors under TAG_MEMORY for the three memory figures; each value is a two-byte big-endian
     * number.
     */
    private final byte MEMORY_TYPE_PERSISTENT = 0x00;
    private final byte MEMORY_TYPE_TRANSIENT_RESET = 0x01;
    private final byte MEMORY_TYPE_TRANSIENT_DESELECT = 0x02;

    /**
     * Attribute bits carried inside a file entry's tag in the file system list, tested with
     * mask-and-compare.
     */
    private final byte FILE_TYPE_MASK_ATTR_USER_RW = 0x10;
    private final byte FILE_TYPE_MASK_ATTR_OTHERS_R = 0x20;

    /**
     * Bytes per read or write APDU, so a file of n bytes takes ceil(n / 128) commands; for
     * example, 300 bytes take 3.
     */
    private final short FILE_CHUNK_SIZE = 0x80;

    /**
     * Every APDU this class sends goes out on this channel, and the class holds no other state.
     */
    private final CardChannel channel;

    /**
     * Конструктор инициализирует объект для взаимодействия с апплетом по переданному каналу
     *
     * @param channel канал
     */
    public EImzoAppletImpl(CardChannel channel) {
        this.channel = channel;
    }

    /**
     * Builds UserPINInfo from a tag list that is already parsed, so the same logic serves GET INFO
     * replies and the data returned with a failed PIN check. Each of the four entries must be
     * exactly one byte long; an entry that is missing or a different size gives 0, or false for
     * the validated flag.
     */
    private UserPINInfo getUserPINInfo(TV[] tvs) {
        // размер
        byte userPinSize;
        // TV.find gets the TAG_USERPIN group tag plus a one-byte selector, and a null result means
        // the entry is absent.
        TV tvPinSize = TV.find(tvs, TAG_USERPIN, new byte[]{TAG_PIN_SIZE});
        if (tvPinSize != null && tvPinSize.getValue().length == 1) {
            userPinSize = tvPinSize.getValue()[0];
        } else {
            userPinSize = 0;
        }

        // состояние ввода
        boolean validated;
        TV tvPinState = TV.find(tvs, TAG_USERPIN, new byte[]{TAG_PIN_STATE});
        if (tvPinState != null && tvPinState.getValue().length == 1) {
            byte state = tvPinState.getValue()[0];
            // Only state byte 0x01 counts as validated; 0x00 and any unknown value both give
            // false.
            if (state == PIN_STATE_VALUE_PIN_NOT_VALIDATED) {
                validated = false;
            } else if (state == PIN_STATE_VALUE_PIN_VALIDATED) {
                validated = true;
            } else {
                validated = false;
            }
        } else {
            validated = false;
        }

        // осталось попыток
        byte triesRemaining;
        TV tvTriesRemaining = TV.find(tvs, TAG_USERPIN, new byte[]{TAG_PIN_TRIES_REMAINING});
        if (tvTriesRemaining != null && tvTriesRemaining.getValue().length == 1) {
            triesRemaining = tvTriesRemaining.getValue()[0];
        } else {
            triesRemaining = 0;
        }

        // лимит попыток
        byte triesLimit;
        TV tvTriesLimit = TV.find(tvs, TAG_USERPIN, new byte[]{TAG_PIN_TRY_LIMIT});
        if (tvTriesLimit != null && tvTriesLimit.getValue().length == 1) {
            triesLimit = tvTriesLimit.getValue()[0];
        } else {
            triesLimit = 0;
        }

        return new UserPINInfo(userPinSize, validated, triesRemaining, triesLimit);
    }

    /**
     * Reads bytes[0] and bytes[1] as a big-endian signed short. Masking the low byte stops its
     * sign extension from overwriting the high byte, so {0x01, 0x80} gives 0x0180 = 384 and not
     * -128. Callers check for a length of 2 first, and values from 0x8000 up come out negative.
     */
    private short getShort(byte[] bytes) {
        return (short) ((bytes[0] << 8) | (bytes[1] & 0x00FF));
    }

    /**
     * Inverse of getShort, giving two big-endian bytes; for example, 300 gives {0x01, 0x2C}. Used
     * to send a file length to the card.
     */
    private byte[] setShort(short value) {
        return new byte[] {(byte) (value >> 8), (byte) (value & 0x00FF)};
    }

    /**
     * Reads the three memory figures from a parsed list. Each needs a two-byte value or it is set
     * to 0, so a missing entry and a zero reading look the same.
     */
    private MemoryInfo getMemoryInfo(TV[] tvs) {
        short persistent;
        TV tvPersistent = TV.find(tvs, TAG_MEMORY, new byte[]{MEMORY_TYPE_PERSISTENT});
        if (tvPersistent != null && tvPersistent.getValue().length == 2) {
            persistent = getShort(tvPersistent.getValue());
        } else {
            persistent = 0;
        }
        short transientReset;
        TV tvTransientReset = TV.find(tvs, TAG_MEMORY, new byte[]{MEMORY_TYPE_TRANSIENT_RESET});
        if (tvTransientReset != null && tvTransientReset.getValue().length == 2) {
            transientReset = getShort(tvTransientReset.getValue());
        } else {
            transientReset = 0;
        }
        short transientDeselect;
        TV tvTransientDeselect = TV.find(tvs, TAG_MEMORY, new byte[]{MEMORY_TYPE_TRANSIENT_DESELECT});
        if (tvTransientDeselect != null && tvTransientDeselect.getValue().length == 2) {
            transientDeselect = getShort(tvTransientDeselect.getValue());
        } else {
            transientDeselect = 0;
        }
        return new MemoryInfo(persistent, transientReset, transientDeselect);
    }

    @Override
    public AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_APPLET_STATE, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        // Both sides are narrowed to short, so the comparison works on the low 16 bits of getSW().
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            try {
                // One reply carries the version, state, PIN and memory entries, so this single
                // parsed list feeds both helpers below.
                TV[] tvs = Parser.parse(responseAPDU.getData());

                // версия
                short version;
                // The version must be exactly two bytes long; otherwise it is 0.
                TV tvVersion = TV.find(tvs, TAG_VERSION, new byte[0]);
                if (tvVersion != null && tvVersion.getValue().length == 2) {
                    version = getShort(tvVersion.getValue());
                } else {
                    version = 0;
                }

                // состояние
                State appletState;
                // A state entry that is absent or not one byte long is reported as State.BLANK; a
                // present byte is mapped by State.find.
                TV tvState = TV.find(tvs, TAG_APPLET_STATE, new byte[0]);
                if (tvState != null && tvState.getValue().length == 1) {
                    appletState = State.find(tvState.getValue()[0]);
                } else {
                    appletState = State.BLANK;
                }

                // информация о пользовательском пароле
                UserPINInfo userPINInfo = getUserPINInfo(tvs);

                // информация о памяти
                MemoryInfo memoryInfo = getMemoryInfo(tvs);

                return new AppletStateInfo(version, appletState, userPINInfo, memoryInfo);
            } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                // Malformed TLV data is rethrown as DataParseException, the same type the
                // fixed-length checks elsewhere throw.
                throw new DataParseException(exc);
            }
        } else {
            // Any other status becomes an ISO7816Exception holding the status word, and no data is
            // parsed.
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public CardIDInfo getCardIDInfo() throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_CARD_ID, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            try {
                TV[] tvs = Parser.parse(responseAPDU.getData());

                // id
                byte[] cplc;
                // Unlike the state fields, the identifiers get no length check and are returned as
                // found; an absent tag leaves that field null.
                TV tvCPLC = TV.find(tvs, TAG_CPLC, new byte[0]);
                cplc = tvCPLC != null ? tvCPLC.getValue() : null;
                byte[] hardwareUID;
                TV tvHardwareUID = TV.find(tvs, TAG_HARDWARE_UID, new byte[0]);
                hardwareUID = tvHardwareUID != null ? tvHardwareUID.getValue() : null;
                byte[] productID;
                TV tvProductID = TV.find(tvs, TAG_PRODUCT_ID, new byte[0]);
                productID = tvProductID != null ? tvProductID.getValue() : null;

                return new CardIDInfo(cplc, hardwareUID, productID);
            } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                throw new DataParseException(exc);
            }
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public UserPINInfo getUserPINInfo() throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_USER_PIN, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            try {
                // Uses the same helper as getAppletStateInfo, so missing entries again fall back
                // to zero or false.
                TV[] tvs = Parser.parse(responseAPDU.getData());
                return getUserPINInfo(tvs);
            } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                throw new DataParseException(exc);
            }
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public MemoryInfo getMemoryInfo() throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_MEMORY, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            try {
                TV[] tvs = Parser.parse(responseAPDU.getData());
                return getMemoryInfo(tvs);
            } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                throw new DataParseException(exc);
            }
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public FileSystemInfo getFileSystemInfo() throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_FILESYSTEM, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            try {
                TV[] tvs = Parser.parse(responseAPDU.getData());

                // If the file system tag is absent, the result is an empty array, not an error.
                List<FileInfo> fileInfos = new LinkedList<>();

                // информация о файлах
                TV tvFilesystem = TV.find(tvs, TAG_FILESYSTEM, new byte[0]);
                if (tvFilesystem != null) {
                    TV[] fileTVs = tvFilesystem.getTVs();
                    for (TV tvFile : fileTVs) {
                        // Entries whose value is not two bytes long are skipped without an error,
                        // so the result can hold fewer files than the card listed.
                        if (tvFile.getValue().length == 2) {
                            short size = getShort(tvFile.getValue());
                            // The tag byte holds both the type and the attributes: bits 0x10 and
                            // 0x20 set the two flags, and the whole tag, flags included, is passed
                            // to FileType.find.
                            boolean userRW = (tvFile.getTag() & FILE_TYPE_MASK_ATTR_USER_RW) == FILE_TYPE_MASK_ATTR_USER_RW;
                            boolean othersR = (tvFile.getTag() & FILE_TYPE_MASK_ATTR_OTHERS_R) == FILE_TYPE_MASK_ATTR_OTHERS_R;
                            FileInfo fileInfo = new FileInfo(FileType.find(tvFile.getTag()), size, userRW, othersR);
                            fileInfos.add(fileInfo);
                        }
                    }
                }

                return new FileSystemInfo(fileInfos.toArray(new FileInfo[0]));
            } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                throw new DataParseException(exc);
            }
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] eraseChallenge() throws CardException, ISO7816Exception {
        // Returns the card's data for P1 0x00 unchanged; erase sends its answer under the same INS
        // with P1 0x01.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_ERASE, P1_ERASE_GENERATE_CHALLENGE, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public void erase(byte[] response) throws CardException, ISO7816Exception {
        // The caller's bytes go out unchanged as command data; success returns nothing, and any
        // other status throws.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_ERASE, P1_ERASE_VALIDATE_CHALLENGE, 0, response);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() != (short) 0x9000) {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public short getFileSize(FileType type) throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_FILE_SIZE, type.value(), 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            // A success reply must be exactly two bytes long, and it is read as a big-endian
            // short.
            if (responseAPDU.getData().length != 2) {
                throw new DataParseException("bad response");
            }
            return getShort(responseAPDU.getData());
        } else if ((short) responseAPDU.getSW() == (short) 0x6A82) {
            throw new FileNotFoundException(type, (short) responseAPDU.getSW());
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public short readFile(FileType type, OutputStream outputStream) throws CardException, ISO7816Exception, DataParseException, IOException {
        // The size comes from a separate GET FILE SIZE command, so reading costs one extra round
        // trip and fails before any chunk is read if the file is missing.
        short size = getFileSize(type);
        // Ceiling division by the chunk size: 300 bytes give 2 full chunks plus a remainder of 44,
        // so count is 3; a size of 0 sends no read commands.
        short count = (short) (size / FILE_CHUNK_SIZE);
        if ((size % FILE_CHUNK_SIZE) > 0) {
            count++;
        }
        for (short i = 0; i < count; i++) {
            // P2 carries the chunk index i, not a byte offset, which matches the numbering
            // writeFile uses.
            CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_READ_FILE, type.value(), i);
            ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
            if ((short) responseAPDU.getSW() == (short) 0x9000) {
                // Each reply's data is written as received, and the stream is neither flushed nor
                // closed here.
                outputStream.write(responseAPDU.getData());
            } else {
                throw new ISO7816Exception((short) responseAPDU.getSW());
            }
        }
        // Returns the size the card reported, not a count of the bytes written to the stream.
        return size;
    }

    @Override
    public void writeFile(FileType type, byte[] file) throws CardException, ISO7816Exception {
        // Create sends the total length as two big-endian bytes with the file type as P1; writing
        // starts only after it succeeds.
        CommandAPDU createCommandAPDU = new CommandAPDU(0x80, INS_CREATE_FILE, type.value(), 0, setShort((short) file.length));
        ResponseAPDU createResponseAPDU = channel.transmit(createCommandAPDU);
        if ((short) createResponseAPDU.getSW() == (short) 0x9000) {
            int offset = 0;
            // offset starts at 0, so size here is the whole length and count is its ceiling
            // division by 128; for example, 300 bytes give 3.
            int size = file.length - offset;
            int count = size / FILE_CHUNK_SIZE;
            if ((size % FILE_CHUNK_SIZE) > 0) {
                count++;
            }
            for (short i = 0; i < count; i++) {
                size = file.length - offset;
                // Every chunk is 128 bytes except possibly the last: for 300 bytes the lengths are
                // 128, 128 and 44, at offsets 0, 128 and 256.
                if (size > FILE_CHUNK_SIZE) {
                    size = FILE_CHUNK_SIZE;
                }
                byte[] bytes = new byte[size];
                System.arraycopy(file, offset, bytes, 0, bytes.length);
                offset += size;
                // P2 is the chunk index, the same numbering readFile uses.
                CommandAPDU writeCommandAPDU = new CommandAPDU(0x80, INS_WRITE_FILE, type.value(), i, bytes);
                ResponseAPDU writeResponseAPDU = channel.transmit(writeCommandAPDU);
                // A failed write throws at once; chunks sent before it are not undone by this
                // method.
                if ((short) writeResponseAPDU.getSW() != (short) 0x9000) {
                    throw new ISO7816Exception((short) writeResponseAPDU.getSW());
                }
            }
        } else {
            // When create fails, no file data is sent.
            throw new ISO7816Exception((short) createResponseAPDU.getSW());
        }
    }

    @Override
    public void deleteFile(FileType type) throws CardException, ISO7816Exception {
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_DELETE_FILE, type.value(), 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() != (short) 0x9000) {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] getPublicKey() throws CardException, ISO7816Exception {
        // The reply data is returned raw; this method does not parse or check it.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_KEY_EXCHANGE, P1_KEY_EXCHANGE_PUBLIC_KEY, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] keyExchange(byte[] publicKeyBytes, SecretKeyType keyType) throws CardException, ISO7816Exception {
        // P2 comes from keyType.value(); the peer's public key goes out unchanged as data, and the
        // card's reply is returned raw.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_KEY_EXCHANGE, P1_KEY_EXCHANGE_ECDH, keyType.value(), publicKeyBytes);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    // два десятичных разряда на байт (BCD), старшие разряды в начале массива
    private byte[] pinBytes(String pin, int userPinLen) {
        // parseLong throws NumberFormatException on anything that is not a number. Leading zeros
        // in the string are lost here but come back through the zero padding of the fixed-length
        // array.
        long longPin = Long.parseLong(pin);
        byte[] bytesPin = new byte[userPinLen];
        // Fills the array from the last byte backwards, two digits per pass: "123456" with length
        // 3 gives {0x12, 0x34, 0x56}, and with length 4 the first byte becomes 0x00.
        for (int i = 0; i < bytesPin.length; i++) {
            byte l = (byte) (longPin % 10);
            longPin /= 10;
            byte h = (byte) (longPin % 10);
            longPin /= 10;
            bytesPin[bytesPin.length - 1 - i] = (byte) ((h << 4) | l);
        }
        return bytesPin;
    }

    @Override
    public void personalize(String pin) throws CardException, ISO7816Exception, DataParseException {
        // The PIN length is fetched from the card on every call, so personalizing costs two APDUs,
        // and a size of 0 from a missing entry gives empty PIN data.
        byte[] bytesPin = pinBytes(pin, getUserPINInfo().getSize());
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_PERSONALIZE, 0, 0, bytesPin);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() != (short) 0x9000) {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public void validatePIN(String pin) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException {
        // As in personalize, the encoded length follows the PIN size the card reports.
        byte[] bytesPin = pinBytes(pin, getUserPINInfo().getSize());
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_VALIDATE_PIN, 0, 0, bytesPin);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() != (short) 0x9000) {
            // After a failed check the card's reply carries a PIN info list, which the shared
            // helper parses to report the tries remaining; any other status gives a plain
            // ISO7816Exception.
            if ((short) responseAPDU.getSW() == SW_PIN_VALIDATION_FAIL) {
                UserPINInfo userPINInfo;
                try {
                    userPINInfo = getUserPINInfo(Parser.parse(responseAPDU.getData()));
                } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                    throw new DataParseException(exc);
                }
                throw new InvalidUserPINException(userPINInfo.getTriesRemaining(), (short) responseAPDU.getSW());
            } else {
                throw new ISO7816Exception((short) responseAPDU.getSW());
            }
        }
    }

    @Override
    public void changePIN(String oldPin, String newPin) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException {
        // One PIN info query serves both encodings, so the old and new PIN have the same byte
        // length.
        UserPINInfo userPINInfo = getUserPINInfo();
        byte[] bytesOldPin = pinBytes(oldPin, userPINInfo.getSize());
        byte[] bytesNewPin = pinBytes(newPin, userPINInfo.getSize());
        // The data is the old PIN followed by the new one; a PIN size of 3 gives six bytes.
        byte[] data = new byte[bytesOldPin.length + bytesNewPin.length];
        System.arraycopy(bytesOldPin, 0, data, 0, bytesOldPin.length);
        System.arraycopy(bytesNewPin, 0, data, bytesOldPin.length, bytesNewPin.length);
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_CHANGE_PIN, 0, 0, data);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() != (short) 0x9000) {
            // Handled the same way as in validatePIN, with the tries remaining taken from the
            // failing reply.
            if ((short) responseAPDU.getSW() == SW_PIN_VALIDATION_FAIL) {
                UserPINInfo userPINInfo2;
                try {
                    userPINInfo2 = getUserPINInfo(Parser.parse(responseAPDU.getData()));
                } catch (IllegalSizeValueException | DataSizeOverflowException exc) {
                    throw new DataParseException(exc);
                }
                throw new InvalidUserPINException(userPINInfo2.getTriesRemaining(), (short) responseAPDU.getSW());
            } else {
                throw new ISO7816Exception((short) responseAPDU.getSW());
            }
        }
    }

    @Override
    public void resetValidation() throws CardException, ISO7816Exception {
        // Sends no data, and returns nothing on success.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_RESET_VALIDATION, 0, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() != (short) 0x9000) {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] generateKeyPair() throws CardException, ISO7816Exception {
        // The reply data is returned raw, with no length check, unlike the test variants below.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GENERATE_KEYPAIR, 0, 0);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] signHash(byte[] hash) throws CardException, ISO7816Exception {
        // The hash goes out unchanged as data, and its size is left to the caller.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_SIGN_HASH, 0, 0, hash);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] getEncryptedSignedCPLC(byte[] nonce) throws CardException, ISO7816Exception {
        // Shares INS 0x00 with the info requests, but sends the nonce as data and returns the
        // reply without parsing it.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_ENCRYPTED_SIGNED_CPLC, 0, nonce);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public KeyPair testGeneratePublicKey(Curve curve, byte[] privateKey) throws CardException, ISO7816Exception, DataParseException {
        // P2 selects loading the supplied private key. The reply must be exactly 96 bytes long and
        // is split into a 32-byte private key followed by a 64-byte public key.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_TEST_GENERATE_KEYPAIR, curve.value(), P2_TEST_GENERATE_KEYPAIR_LOAD_PRIVATE_KEY, privateKey);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            if (responseAPDU.getData().length != 96) {
                throw new DataParseException("bad response");
            }
            byte[] pk = new byte[32];
            byte[] puk = new byte[64];
            System.arraycopy(responseAPDU.getData(), 0, pk, 0, 32);
            System.arraycopy(responseAPDU.getData(), 32, puk, 0, 64);
            return new KeyPair(pk, puk);
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public KeyPair testGenerateKeyPair(Curve curve) throws CardException, ISO7816Exception, DataParseException {
        // Works like testGeneratePublicKey but sends no data, and P2 asks the card to generate the
        // private key.
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_TEST_GENERATE_KEYPAIR, curve.value(), P2_TEST_GENERATE_KEYPAIR_GENERATE_PRIVATE_KEY);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            if (responseAPDU.getData().length != 96) {
                throw new DataParseException("bad response");
            }
            byte[] pk = new byte[32];
            byte[] puk = new byte[64];
            System.arraycopy(responseAPDU.getData(), 0, pk, 0, 32);
            System.arraycopy(responseAPDU.getData(), 32, puk, 0, 64);
            return new KeyPair(pk, puk);
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] testSignHash(Curve curve, byte[] hash, byte[] privateKey) throws CardException, ISO7816Exception {
        // The data is the hash followed by the private key with no length fields, so nothing in
        // the command marks where one ends; P2 asks for a random k.
        byte[] data = new byte[hash.length + privateKey.length];
        System.arraycopy(hash, 0, data, 0, hash.length);
        System.arraycopy(privateKey, 0, data, hash.length, privateKey.length);
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_TEST_SIGN_HASH, curve.value(), P2_TEST_SIGN_HASH_GENERATE_RANDOM_K, data);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }

    @Override
    public byte[] testSignHashK(Curve curve, byte[] hash, byte[] privateKey, byte[] k) throws CardException, ISO7816Exception {
        // Like testSignHash, with k appended after the private key and P2 set to load that
        // constant k.
        byte[] data = new byte[hash.length + privateKey.length + k.length];
        System.arraycopy(hash, 0, data, 0, hash.length);
        System.arraycopy(privateKey, 0, data, hash.length, privateKey.length);
        System.arraycopy(k, 0, data, hash.length + privateKey.length, k.length);
        CommandAPDU commandAPDU = new CommandAPDU(0x80, INS_TEST_SIGN_HASH, curve.value(), P2_TEST_SIGN_HASH_LOAD_CONSTANT_K, data);
        ResponseAPDU responseAPDU = channel.transmit(commandAPDU);
        if ((short) responseAPDU.getSW() == (short) 0x9000) {
            return responseAPDU.getData();
        } else {
            throw new ISO7816Exception((short) responseAPDU.getSW());
        }
    }
}

/*
 * A status-word error that also records the requested file type, so a caller can tell which file
 * was missing.
 */
package uz.yt.idcard.applet.android.exception;

import uz.yt.idcard.applet.android.dto.FileType;

/**
 * The card holds no file of the requested type.
 */
public class FileNotFoundException extends ISO7816Exception {

    private final FileType fileType;

    public FileNotFoundException(FileType fileType, short sw) {
        super(sw);
        this.fileType = fileType;
    }

    public FileType getFileType() {
        return fileType;
    }
}

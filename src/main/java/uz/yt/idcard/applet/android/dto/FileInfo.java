/*
 * Immutable record describing one card file: its FileType, its size and two access flags, whether
 * the user can read and write it and whether others can read it. Values are fixed at construction
 * and toString prints all four.
 */
package uz.yt.idcard.applet.android.dto;

public class FileInfo {

    private final FileType fileType;
    /**
     * Held as a short, so a size above 32767 cannot be represented here.
     */
    private final short size;
    private final boolean userCanReadWrite;
    private final boolean othersCanRead;

    public FileInfo(FileType fileType, short size, boolean userCanReadWrite, boolean othersCanRead) {
        this.fileType = fileType;
        this.size = size;
        this.userCanReadWrite = userCanReadWrite;
        this.othersCanRead = othersCanRead;
    }

    public FileType getFileType() {
        return fileType;
    }

    public short getSize() {
        return size;
    }

    public boolean isUserCanReadWrite() {
        return userCanReadWrite;
    }

    public boolean isOthersCanRead() {
        return othersCanRead;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "fileType=" + fileType +
                ", size=" + size +
                ", userCanReadWrite=" + userCanReadWrite +
                ", othersCanRead=" + othersCanRead +
                '}';
    }
}

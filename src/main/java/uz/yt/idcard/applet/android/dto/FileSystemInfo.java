/*
 * Wraps the file entries parsed from the card's file listing; getFiles returns the stored array
 * itself, not a copy.
 */
package uz.yt.idcard.applet.android.dto;

import java.util.Arrays;

/**
 * The files the card reports, in the order it listed them.
 */
public class FileSystemInfo {

    private final FileInfo[] files;

    public FileSystemInfo(FileInfo[] files) {
        this.files = files;
    }

    public FileInfo[] getFiles() {
        return files;
    }

    @Override
    public String toString() {
        // Each entry is printed through FileInfo's own toString.
        return "FileSystemInfo{" +
                "files=" + Arrays.toString(files) +
                '}';
    }
}

/*
 * Immutable holder of three int memory sizes, named persistent, transient-on-reset and
 * transient-on-deselect. They are set once in the constructor, returned unchanged by the getters
 * and printed by toString.
 */
package uz.yt.idcard.applet.android.dto;

public class MemoryInfo {

    private final int persistentSize;
    private final int transientResetSize;
    private final int transientDeselectSize;

    /**
     * No range checks are made, so zero or negative sizes are stored exactly as passed.
     */
    public MemoryInfo(int persistentSize, int transientResetSize, int transientDeselectSize) {
        this.persistentSize = persistentSize;
        this.transientResetSize = transientResetSize;
        this.transientDeselectSize = transientDeselectSize;
    }

    public int getPersistentSize() {
        return persistentSize;
    }

    public int getTransientResetSize() {
        return transientResetSize;
    }

    public int getTransientDeselectSize() {
        return transientDeselectSize;
    }

    @Override
    public String toString() {
        return "MemoryInfo{" +
                "persistentSize=" + persistentSize +
                ", transientResetSize=" + transientResetSize +
                ", transientDeselectSize=" + transientDeselectSize +
                '}';
    }
}

/*
 * Immutable snapshot combining the applet's version and lifecycle State with its user PIN and
 * memory details; all four are set once in the constructor, read through getters and listed by
 * toString.
 */
package uz.yt.idcard.applet.android.dto;

public class AppletStateInfo {

    private final short version;
    private final State state;
    private final UserPINInfo userPIN;
    private final MemoryInfo memory;

    /**
     * References are stored as given without null checks, so toString prints "null" for any
     * missing part.
     */
    public AppletStateInfo(short version, State state, UserPINInfo userPIN, MemoryInfo memory) {
        this.version = version;
        this.state = state;
        this.userPIN = userPIN;
        this.memory = memory;
    }

    public short getVersion() {
        return version;
    }

    public State getState() {
        return state;
    }

    public UserPINInfo getUserPIN() {
        return userPIN;
    }

    public MemoryInfo getMemory() {
        return memory;
    }

    @Override
    public String toString() {
        return "AppletStateInfo{" +
                "version=" + version +
                ", state=" + state +
                ", userPIN=" + userPIN +
                ", memory=" + memory +
                '}';
    }
}

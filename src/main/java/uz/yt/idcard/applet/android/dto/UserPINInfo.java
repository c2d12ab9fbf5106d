/*
 * Immutable snapshot of the user PIN status: its size, whether it is currently validated, the
 * tries remaining and the try limit, all set in the constructor.
 */
package uz.yt.idcard.applet.android.dto;

public class UserPINInfo {

    private final int size;
    private final boolean validated;
    private final int triesRemaining;
    private final int maxTryLimit;

    /**
     * No relation between triesRemaining and maxTryLimit is checked; e.g. 5 remaining with a limit
     * of 3 is accepted as given.
     */
    public UserPINInfo(int size, boolean validated, int triesRemaining, int maxTryLimit) {
        this.size = size;
        this.validated = validated;
        this.triesRemaining = triesRemaining;
        this.maxTryLimit = maxTryLimit;
    }

    public int getSize() {
        return size;
    }

    public boolean isValidated() {
        return validated;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }

    public int getMaxTryLimit() {
        return maxTryLimit;
    }

    @Override
    public String toString() {
        return "UserPINInfo{" +
                "size=" + size +
                ", validated=" + validated +
                ", triesRemaining=" + triesRemaining +
                ", maxTryLimit=" + maxTryLimit +
                '}';
    }
}

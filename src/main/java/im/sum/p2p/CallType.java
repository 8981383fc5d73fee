package im.sum.p2p;

/**
 * Kind of a call history entry. getValue is the list view type, so it stays within
 * 0 to values().length - 1.
 */
public enum CallType {
    AUDIO(0),
    VIDEO(1),
    SUM_OUT(2),
    VOICE_MAIL(3);

    private final int value;

    CallType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

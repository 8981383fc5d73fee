/*
 * Counts unread messages for one dialog, keyed by its sender or room name. allUnreaded starts from
 * the constructor argument and grows through incrementAll. The four split counters (plain,
 * encrypted, group and encrypted group) start at zero and are either raised one at a time or
 * overwritten by their setters. Only sender and allUnreaded have getters.
 */
package im.sum.data_types;

/**
 * Unread message counts of one dialog: a contact (by sender) or a group (by room).
 */
public class DialogsStatistics {

    private final String sender;
    private int allUnreaded;
    private int unreadedMesagges;
    private int unreadedEncrypted;
    private int unreadedGroupMesagges;
    private int unreadedEncrypGroup;
    private boolean isEncrypted;

    public DialogsStatistics(String sender, int allUnreaded) {
        this.sender = sender;
        this.allUnreaded = allUnreaded;
    }

    public String getSender() {
        return sender;
    }

    public boolean is(String sender) {
        // contentEquals compares characters, so any CharSequence holding the same text matches. A
        // null stored sender never matches, while a null argument with a non-null sender throws
        // NullPointerException.
        return this.sender != null && this.sender.contentEquals(sender);
    }

    public int getAllUnreaded() {
        return allUnreaded;
    }

    /**
     * Whether the last counted message was encrypted.
     */
    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    /**
     * The counters are plain ints with no bound, and the split counters never change allUnreaded,
     * so the caller keeps the two kinds of count in step.
     */
    public void incrementAll() {
        allUnreaded++;
    }

    public void increment() {
        unreadedMesagges++;
    }

    public void incrementEncrypt() {
        unreadedEncrypted++;
    }

    public void incrementGroup() {
        unreadedGroupMesagges++;
    }

    public void incrementEncryptGroup() {
        unreadedEncrypGroup++;
    }

    public void setUnreadedMesagges(int unreadedMesagges) {
        this.unreadedMesagges = unreadedMesagges;
    }

    public void setUnreadedEncrypted(int unreadedEncrypted) {
        this.unreadedEncrypted = unreadedEncrypted;
    }

    public void setUnreadedGroupMesagges(int unreadedGroupMesagges) {
        this.unreadedGroupMesagges = unreadedGroupMesagges;
    }

    public void setUnreadedEncrypGroup(int unreadedEncrypGroup) {
        this.unreadedEncrypGroup = unreadedEncrypGroup;
    }
}

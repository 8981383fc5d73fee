/*
 * Carries one voice message's metadata and audio bytes, and can turn itself into a CallItem so it
 * appears among call entries. The numeric call date is kept together with a Date built from it.
 * getCallItem reads that Date, so setCallDate has to run first for the item to get a start time.
 */
package im.sum.data_types;

import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;

import java.util.Date;

public class VoiceMessage {

    private int id;
    private String from;
    private String to;
    private int size;
    private int heard;
    private int duration;
    /**
     * Counted in seconds since the epoch, because setCallDate multiplies it by 1000 to build date.
     */
    private int callDate;
    private String dateConverted;
    private Date date;
    /**
     * A new message starts as STARTED and becomes DOWNLOADED only when a caller uses setStatus.
     */
    private VoiceMessageStatus status = VoiceMessageStatus.STARTED;
    private byte[] mp3data;

    public enum VoiceMessageStatus {STARTED, DOWNLOADED }

    public VoiceMessage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int _id) {
        id = _id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String f) {
        from = f;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String t) {
        to = t;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int s) {
        size = s;
    }

    public int getHeard() {
        return heard;
    }

    public void setHeard(int h) {
        heard = h;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int d) {
        duration = d;
    }

    public int getCallDate() {
        return callDate;
    }

    public void setCallDate(int d) {
        callDate = d;
        // The 1000L literal makes the multiplication use long arithmetic, so large second counts
        // do not overflow int. For example, 86400 becomes 86400000 milliseconds, one day after the
        // epoch.
        date = new Date(1000L * callDate);
    }

    public VoiceMessage.VoiceMessageStatus getStatus() {
        return status;
    }

    public void setStatus(VoiceMessageStatus s) {
        status = s;
    }

    public byte[] getMp3data() {
        return mp3data;
    }

    public void setMp3data(byte[] m) {
        mp3data = m;
    }

    /**
     * Builds a voice-mail CallItem whose opponent is the sender and whose start is date, which
     * stays null if setCallDate was never called.
     */
    public CallItem getCallItem() {

        CallItem x = new CallItem(false);
        x.setType(CallType.VOICE_MAIL);
        x.setVoiceMessage(this);
        x.setOpponent(this.getFrom());
        x.setStart(this.date);
        return x;
    }

    public String getDateConverted() {
        return dateConverted;
    }

    public void setDateConverted(String dateConverted) {
        this.dateConverted = dateConverted;
    }
}

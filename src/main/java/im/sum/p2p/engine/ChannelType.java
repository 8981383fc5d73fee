/*
 * Defines the fixed signaling event names for four kinds of peer channel: file transfer, text
 * messages, video calls and audio calls. Each constant passes its names to the constructor, which
 * copies them into public final fields. Other code reads those fields directly, for example
 * type.CANDIDATE when a candidate signal is built.
 */
package im.sum.p2p.engine;

/**
 * Each constant holds the signaling names for one channel kind. FILE and MESSAGE set only the
 * bye, offer and candidate names and the message; every other slot is an empty string.
 */
public enum ChannelType {

    /**
     * For file and message channels, the third argument (OFFER) carries one combined
     * offer-and-answer name, "p2pfilesofferanswer" here. Code that needs their exchange name
     * therefore reads OFFER.
     */
    FILE("p2pfilesbye", "", "p2pfilesofferanswer", "", "", "", "", "", "", "p2pfilescandidate", "", "", "", "", "file", "", "", ""),
    MESSAGE("p2pmessagesbye", "", "p2pmessagesofferanswer", "", "", "", "", "", "", "p2pmessagescandidate", "", "", "", "", "message", "", "", ""),
    VIDEO_CALL("videocallbye", "videocallready", "videocalloffer", "videocallanswer", "videocallpause", "videocallresume", "videocallupdate", "videocallconfirm", "videocallhangup", "videocallcandidate", "videocallrespawn", "videocallerror", "videocallping", "videocallpong", "video call", "videocallstart", "videocallend", "videocallmissed"),
    AUDIO_CALL("audiocallbye", "audiocallready", "audiocalloffer", "audiocallanswer", "audiocallpause", "audiocallresume", "audiocallupdate", "audiocallconfirm", "audiocallhangup", "audiocallcandidate", "audiocallrespawn", "audiocallerror", "audiocallping", "audiocallpong", "audio call", "audiocallstart", "audiocallend", "audiocallmissed");

    public final String MISSED;
    public final String END;
    public final String START;
    public final String CANDIDATE;
    public final String RESPAWN;
    public final String PONG;
    public final String PING;
    public final String UPDATE;
    public final String RESUME;
    public final String PAUSE;
    public final String BYE;
    public final String READY;
    public final String CONFIRM;
    public final String ANSWER;
    public final String OFFER;
    public final String HANGUP;
    public final String ERROR;
    /**
     * Human-readable label for the channel kind, such as "audio call". Unlike the signal names it
     * is private, not final, and has no getter in this enum.
     */
    private String message;

    /**
     * Argument order differs from field order. The arguments are BYE, READY, OFFER, ANSWER, PAUSE,
     * RESUME, UPDATE, CONFIRM, HANGUP, CANDIDATE, RESPAWN, ERROR, PING and PONG, then the display
     * message, then START, END and MISSED. For VIDEO_CALL the fifteenth argument is therefore
     * "video call". Adding a slot means inserting it at the same position in all four constants.
     */
    ChannelType(final String BYE, final String READY,final String OFFER,
                final String ANSWER,final String PAUSE, final String RESUME,
                final String UPDATE,final String CONFIRM, final String HANGUP, final String CANDIDATE, final String RESPAWN, final String ERROR, final String PING, final String PONG,
                String message, final String START, final String END, final String MISSED) {
        this.MISSED = MISSED;
        this.END = END;
        this.START = START;
        this.CANDIDATE = CANDIDATE;
        this.READY = READY;
        this.BYE = BYE;
        this.OFFER = OFFER;
        this.ANSWER = ANSWER;
        this.PAUSE = PAUSE;
        this.PONG = PONG;
        this.PING = PING;
        this.ERROR = ERROR;
        this.RESPAWN = RESPAWN;
        this.RESUME = RESUME;
        this.CONFIRM = CONFIRM;
        this.HANGUP = HANGUP;
        this.UPDATE = UPDATE;
        this.message = message;
    }

}

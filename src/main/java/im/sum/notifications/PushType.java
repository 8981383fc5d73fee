/*
 * Push kinds, matched by upper-cased name from JSON and parcelled by ordinal in Payload.
 */
package im.sum.notifications;

public enum PushType {
    GROUPMESSAGE,
    GROUPFILE,
    MESSAGE,
    FILE,
    AUDIOCALL,
    VIDEOCALL,
    REQUEST,
    CONFIRM,
    DEVICE,
    GROUP,
    GROUPAUDIOCALL,
    AUDIOCALLMISSED,
    VIDEOCALLMISSED,
    SAFEUMINCALL,
    VOICEMAIL
}

package im.sum.data_types.api.messages;

/**
 * Simple message with the "sendmessage" command and the "text" part preset.
 *
 */
public class SimpleMessage extends AbstractMessage {

    /**
     * Presets part 0 to "sendmessage" and part 5 to "text". setParameters overwrites either.
     */
    public SimpleMessage() {
        securityMessage.put(0, "sendmessage");
        securityMessage.put(5, "text");
    }

}

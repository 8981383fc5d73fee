/*
 * Wraps one outgoing JSON message as a Payload whose id comes from the message's "id" field.
 * DeleteNew and group Delete requests are marked as expecting no server response and get IGNORED
 * status. getIfExist turns any exception thrown while building the payload into an absent
 * Optional.
 */
package im.sum.connections.control.messages;

import com.google.common.base.Optional;

import im.sum.connections.Payload;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.DeleteGroupMessageRequest;
import im.sum.data_types.api.messagesV2.DeleteNewRequest;

public class MessagePayload extends Payload {
    public final String item;

    // Delete requests get no response from the server
    public final boolean hasResponse;

    private MessagePayload(final String item) {
        super(JSONUtiles.extractField(item, "id"));
        this.item = item;
        // False when either delete subaction matches; for example, a DeleteNew request gives false
        // and an ordinary chat message gives true.
        this.hasResponse =
                !JSONUtiles.containsValue(item,
                        DeleteNewRequest.Struct.SUBACTION,
                        "DeleteNew") &&
                        !JSONUtiles.containsValue(item,
                                DeleteGroupMessageRequest.Struct.SUBACTION,
                                "Delete");

        if (!hasResponse)
            setStatus(Status.IGNORED);
    }

    public static MessagePayload valueOf(final String item) {
        return new MessagePayload(item);
    }

    public static Optional<MessagePayload> getIfExist(final String inputMessage) {
        Optional<MessagePayload> optionalPayload;
        try {
            optionalPayload = Optional.of(MessagePayload.valueOf(inputMessage));
        } catch (Exception e) {
            optionalPayload = Optional.absent();
        }
        return optionalPayload;
    }

}

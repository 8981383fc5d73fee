package im.sum.event.application;

/**
 * Event CHAT_CREATE: a chat is about to open; the argument is a ChatEventArg.
 */
public class OnChatCreate extends AbstractEvent {
}

package im.sum.viewer.messages.chatcomponents.files;

/**
 * Receives the outcome of one video compression command.
 */
public interface CommandResult {

    void onStart();

    void onSuccess(CompressCommand command, String message);

    void onFailure(CompressCommand command, Exception error);
}

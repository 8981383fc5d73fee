/*
 * Describes one video compression job. The constructor derives an output path inside a
 * "compressed" folder next to the input and fills a fixed argument template with both paths.
 * onSuccess and onFailure pass the command itself and the outcome to the CommandResult it was
 * built with. Instances come from the Builder, which must be given a non-null CommandResult.
 */
package im.sum.viewer.messages.chatcomponents.files;

import com.google.common.base.Preconditions;

import im.sum.utils.Log;

import java.io.File;
import java.util.Arrays;

public class CompressCommand {

    public final  String input;
    public final  String output;
    public final String[] command;
    public final CommandResult commandResult;

    CompressCommand(final String input, final CommandResult commandResult) {
        this.input = input;
        // Must run before prepareCommand, which places this output path into the argument array.
        this.output = createOutput(input);
        this.command = prepareCommand(input, output);
        // A null callback throws NullPointerException here, so build() fails without one.
        this.commandResult = Preconditions.checkNotNull(commandResult);
    }

    private CompressCommand(final CompressCommand.Builder builder) {
        this(builder.input, builder.commandResult);
    }

    public static CompressCommand.Builder newCompressCommand() {
        return new CompressCommand.Builder();
    }

    /**
     * Example: "/sdcard/Movies/a.mp4" gives "/sdcard/Movies/compressed/a.mp4". The result of mkdir
     * is ignored, so an existing folder is simply reused.
     */
    private String createOutput(String input) {
        File file = new File(input);
        File f = new File(file.getParent()+"/compressed/");
        f.mkdir();
        return f.getPath()+"/"+file.getName();
    }

    private String[] prepareCommand(String input, String output) {
        String command ="-i input -strict experimental -s 320x240 -r 30 -aspect 3:4 -ab 48000 -ac 2 -ar 22050 -vcodec mpeg4 " +
                "-b 2097152 output";
        // The template is split on single spaces first, and then the placeholder arguments are
        // replaced, so each path stays a single argument.
        String[] args = command.split(" ");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("input")) {
                args[i] = input;
            } else if (args[i].equals("output")) {
                args[i] = output;
            }
        }
        Log.d(VideoCompressor.TAG, "command: " + Arrays.toString(args));
        return args;
    }

    /**
     * Passing this lets the callback read the input and output paths of the finished job.
     */
    public void onSuccess(String message) {
        commandResult.onSuccess(this, message);
    }

    public void onFailure(Exception error) {
        commandResult.onFailure(this, error);
    }

    public static final class Builder {
        private String input;
        private CommandResult commandResult;

        private Builder() {
        }

        public CompressCommand build() {
            return new CompressCommand(this);
        }

        public CompressCommand.Builder input(String input) {
            this.input = input;
            return this;
        }

        public CompressCommand.Builder commandResult(CommandResult commandResult) {
            this.commandResult = commandResult;
            return this;
        }
    }
}

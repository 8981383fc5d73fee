/*
 * Runs FFmpeg compression commands one at a time, in the order they were submitted. The
 * constructor loads the FFmpeg binary. compress queues a command and calls next, which starts the
 * head of the queue only while the idle flag is set. An FFMpegFeedback handler passes start,
 * success and failure on to its command. When the library reports that a run has ended, the
 * handler sets the flag back to idle and calls next, so queued commands run one after another.
 */
package im.sum.viewer.messages.chatcomponents.files;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import im.sum.utils.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoCompressor {
    public static final String TAG = VideoCompressor.class.getSimpleName();

    private final FFmpeg ffmpeg;
    private Queue<CompressCommand> commands;
    private boolean isFinished;

    public VideoCompressor(Context context) {
        this.ffmpeg = FFmpeg.getInstance(context);
        // A concurrent queue, so compress can add commands while a finishing run is removing the
        // next one.
        commands = new ConcurrentLinkedQueue<>();
        // True means no FFmpeg run is in progress; next only starts a command while it is true.
        isFinished = true;
        loadFFMpegBinary();
    }

    private void loadFFMpegBinary() {

        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Log.d(TAG, "onFailure: loadBinary");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Log.d(TAG, "onError: " + e);
            // On a device the library does not support, the exception is rethrown unchecked, so
            // constructing the compressor fails.
            throw new RuntimeException(e);
        }
    }

    public void compress(CompressCommand compressCommand) {
        commands.add(compressCommand);
        next();
    }

    private void next() {
        if (isFinished && !commands.isEmpty()) {
            CompressCommand nextCommand = commands.remove();
            try {
                // The flag is cleared before execute, so a call to compress arriving during this
                // run only queues its command.
                isFinished = false;
                ffmpeg.execute(nextCommand.command, new FFMpegFeedback(nextCommand));
            } catch (Exception e) {
                Log.d(TAG, "onError: " + e);
                // If execute itself throws, no onFinish will follow, so the flag is reset here
                // before the command is told of the failure.
                isFinished = true;
                nextCommand.onFailure(e);
            }
        }
    }


    private class FFMpegFeedback extends ExecuteBinaryResponseHandler {
        private final CompressCommand command;

        public FFMpegFeedback(CompressCommand command) {
            this.command = command;
        }

        @Override
        public void onSuccess(String message) {
            Log.d(TAG, "onSuccess: " + message);
            command.onSuccess(message);
        }

        @Override
        public void onProgress(String message) {
            Log.d(TAG, "onProgress: " + message);
        }

        @Override
        public void onFailure(String message) {
            Log.d(TAG, "onFailure: " + message);
            command.onFailure(new RuntimeException(message));
        }

        @Override
        public void onStart() {
            Log.d(TAG, "onStart ");
            // The start notice goes to the command's commandResult, while success and failure go
            // through the command itself.
            command.commandResult.onStart();
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish ");
            // Marks the compressor idle and pulls the next queued command; this is what drives the
            // queue forward after each run.
            isFinished = true;
            next();
        }

    }
}

/*
 * Plays one voice message through a MediaPlayer. assignVoiceMessage writes the mp3 bytes to a
 * temporary file, hands its descriptor to a new player and prepares it. startPlay and stopPlay
 * then act on that player. When playback finishes, the completion listener resets the attached
 * ToggleButton, so setToggleButton must be called before a message can play to its end. A failed
 * assignment leaves the player null, which turns start and stop into no-ops.
 */
package im.sum.notifications;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ToggleButton;

import im.sum.chat.R;
import im.sum.data_types.VoiceMessage;
import im.sum.store.SUMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceMessagePlayer {

    private MediaPlayer mediaPlayer = null;
    /**
     * Status values recorded as the player starts, stops or completes.
     */
    public enum MediaPlayerStatus{
        NOT_CREATED, PLAYING, STOPPED
    }
    private MediaPlayerStatus mediaPlayerStatus;
    ToggleButton toggleButton;

    public void assignVoiceMessage(VoiceMessage currentMessage){

        Context appContext = SUMApplication.app();

        try{
            // The mp3 bytes go to a temp file in the cache dir because the player is fed from a
            // file descriptor. It is deleted as soon as the player holds the descriptor.
            File tempMp3 = File.createTempFile("voiceMessage", "mp3", appContext.getCacheDir());
            // Backup removal at VM exit in case the explicit delete below is never reached.
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(currentMessage.getMp3data());
            fos.close();

            // The player is created before the data source is set, so the IOException handler has
            // an instance to release.
            mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(tempMp3);


            // Registered before prepare so that completion of this playback updates the UI.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d("VoiceMail", "on completion");
                    mediaPlayerStatus = MediaPlayerStatus.STOPPED;
                    // Resets the button to unchecked with the play background once the message
                    // ends.
                    toggleButton.setChecked(false);
                    toggleButton.setBackgroundResource(R.drawable.btn_voice_mail_play_bg);
                }
            });

            // The finally block closes the stream and removes the file even if setDataSource
            // throws.
            try {
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
                tempMp3.delete();
            }
            // prepare runs synchronously and blocks the calling thread until the player is ready.
            mediaPlayer.prepare();
            Log.d("VoiceMail", "exiting play");

        }catch(IOException ex){
            ex.toString();
            ex.printStackTrace();
            // Releases and clears a half-built player, so later startPlay and stopPlay calls
            // return without acting.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void startPlay(){
        // Does nothing until assignVoiceMessage has produced a prepared player.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
        mediaPlayerStatus = MediaPlayerStatus.PLAYING;
    }

    public void stopPlay(){
        if (mediaPlayer == null) {
            return;
        }
        // A MediaPlayer must be prepared again after stop before it can start, and this class
        // prepares only in assignVoiceMessage.
        mediaPlayer.stop();
        mediaPlayerStatus = MediaPlayerStatus.STOPPED;
    }

    public void setToggleButton(ToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }
}

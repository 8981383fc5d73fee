/*
 * Base class for call screens that react to peer connection events. The public methods ending in
 * UIThread, plus onUIReady and onStartConversation, can be called from any thread. Each posts a
 * Runnable through the activity that invokes the matching protected hook, which subclasses
 * override. Hooks default to doing nothing, except onReady and onStartConversationX, which every
 * subclass must implement.
 */
package im.sum.p2p.webrtcengine;

import android.app.Activity;

import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public abstract class CallListener {

    /**
     * Activity used only to reach the Android UI thread. Its runOnUiThread runs the task at once
     * when already on that thread and queues it otherwise.
     */
    protected Activity activity;

    public CallListener(Activity activity) {
        this.activity = activity;
    }

    public void runOnUIThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }


    protected void onBreakCommunication() {}
    protected void onAddRemoteStream(MediaStream remoteStream) {}
    /**
     * No UI-thread wrapper exists for this hook or the local-stream hooks. Callers such as
     * P2PDirection's onRemoveStream therefore run them on whatever thread they are on.
     */
    protected void onRemoveRemoteStream(MediaStream mediaStream) {}
    protected void onLocalStream(VideoTrack videoTrack) {}
    protected void onRemoveLocalStream(MediaStream mediaStream) {}
    protected void onDispose(boolean isLocalDispose) {}

    public void onBreakCommunicationUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBreakCommunication();
            }
        });
    }
    public void onAddRemoteStreamUIThread(final MediaStream remoteStream){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAddRemoteStream(remoteStream);
            }
        });
    }
    public void onDisposeUIThread(final boolean isLocalDispose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDispose(isLocalDispose);
            }
        });
    }

    public void onStartCallUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStartCall();
            }
        });
    }

    protected void onStartCall() {}

    public void onUIReady(final String sender) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onReady(sender);
            }
        });
    }

    public void onStartConversation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStartConversationX();
            }
        });
    }

    protected abstract void onStartConversationX();
    protected abstract void onReady(String sender);
    protected void onFinishCall(String contact) {}
}

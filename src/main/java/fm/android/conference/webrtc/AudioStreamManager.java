/*
 * Routes call audio on Android. init saves the current audio mode, speakerphone and mute state,
 * takes transient voice-call focus, switches to communication mode and picks a route from the
 * wired headset state; close restores the saved values. updateAudioDeviceState rebuilds the set of
 * available routes and calls setAudioDevice, which switches the speakerphone, records the
 * selection and, through onAudioManagerChangedState, starts the proximity sensor only when speaker
 * and earpiece are both available. A headset broadcast receiver registered in init feeds plug
 * events into the same path, and when enabled, proximity "near" forces the earpiece while "far"
 * restores the earlier route.
 */
package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.google.common.base.Optional;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class AudioStreamManager {
    private static final String TAG = AudioStreamManager.class.getSimpleName();
    /**
     * Lazily created shared instance returned by getInstance.
     */
    public static AudioStreamManager instance;
    /**
     * Listener that logs the shared instance's state on each device change.
     */
    private static final Runnable DEFAULT_LISTENER = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "deviceStateChangeListener" + AudioStreamManager.getInstance().toString());
        }
    };
    private final Context apprtcContext;
    /**
     * Route chosen whenever no wired headset is present, so calls without a headset start on
     * speakerphone.
     */
    private final AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    /**
     * Rebuilt by updateAudioDeviceState: holds either the wired headset alone, or speakerphone
     * plus earpiece when the device has telephony.
     */
    private final Set<AudioDevice> audioDevices = new HashSet<>();
    private final Runnable onStateChangeListener;
    private boolean initialized = false;
    private AudioManager audioManager;
    /**
     * Captured in init and restored in close; MODE_INVALID until init has run.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    /**
     * Read by the sensor callback; sensor changes are ignored until enableProximitySensor(true).
     */
    private boolean proximitySensorEnable;
    private BroadcastReceiver wiredHeadsetReceiver;
    private AudioDevice selectedAudioDevice;
    /**
     * Route in use before the sensor reported "near", restored and cleared when it reports "far".
     */
    private AudioDevice savedAudioDevice;
    private AppRTCProximitySensor proximitySensor;

    private AudioStreamManager(Context context, Runnable deviceStateChangeListener) {
        proximitySensor = null;
        apprtcContext = context;
        onStateChangeListener = deviceStateChangeListener;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Runs on each sensor state change but acts only while proximity handling is enabled.
        proximitySensor = AppRTCProximitySensor.create(context, new Runnable() {
            @Override
            public void run() {
                if (proximitySensorEnable) {
                    onProximitySensorChangedState();
                }
            }
        });
        AppRTCUtils.logDeviceInfo(TAG);
    }

    /**
     * Synchronized so concurrent first calls build a single instance, using the application
     * context and no state listener.
     */
    public static synchronized AudioStreamManager getInstance() {
        if (instance == null) {
            instance = create(SUMApplication.app(), null);
        }
        return instance;
    }

    private static AudioStreamManager create(Context context, Runnable deviceStateChangeListener) {
        return new AudioStreamManager(context, deviceStateChangeListener);
    }

    /**
     * Acts only when exactly speaker and earpiece are available. Example: selected is
     * SPEAKER_PHONE; near saves SPEAKER_PHONE and routes to EARPIECE; far routes back to
     * SPEAKER_PHONE and clears the saved value. A far report with nothing saved re-applies the
     * current selection.
     */
    private void onProximitySensorChangedState() {
        if (audioDevices.size() == 2
                && audioDevices.contains(AudioStreamManager.AudioDevice.EARPIECE)
                && audioDevices.contains(AudioStreamManager.AudioDevice.SPEAKER_PHONE)) {
            if (proximitySensor.sensorReportsNearState()) {
                savedAudioDevice = selectedAudioDevice;
                setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
            } else {
                setAudioDevice(Optional.fromNullable(savedAudioDevice).or(selectedAudioDevice));
                savedAudioDevice = null;
            }
        }
    }

    public void setAudioDevice(AudioDevice device) {
        Log.d(TAG, "setAudioDevice(device=" + device + ")");
        // A null device throws NullPointerException at this switch.
        switch (device) {
            case SPEAKER_PHONE:
                setSpeakerphoneOn(true);
                selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
                break;
            case EARPIECE:
                setSpeakerphoneOn(false);
                selectedAudioDevice = AudioDevice.EARPIECE;
                break;
            case WIRED_HEADSET:
                setSpeakerphoneOn(false);
                selectedAudioDevice = AudioDevice.WIRED_HEADSET;
                break;
            default:
                Log.d(TAG, "Invalid audio device selection");
                break;
        }
        // Runs even when the route did not change, so sensor start/stop is re-evaluated and the
        // listener notified each time.
        onAudioManagerChangedState();
    }

    private void setSpeakerphoneOn(boolean on) {
        // Calls the AudioManager only when the state actually differs.
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    private void onAudioManagerChangedState() {
        Log.d(TAG, "onAudioManagerChangedState: devices=" + audioDevices + ", selected=" + selectedAudioDevice);

        // Two routes can only be speaker plus earpiece, where the proximity sensor is useful; a
        // single route, such as a headset alone, stops it.
        if (audioDevices.size() == 2) {
            AppRTCUtils.assertIsTrue(audioDevices.contains(AudioDevice.EARPIECE)
                    && audioDevices.contains(AudioDevice.SPEAKER_PHONE));
            if (proximitySensor != null) {
                proximitySensor.start();
            }
        } else if (audioDevices.size() == 1) {
            if (proximitySensor != null) {
                proximitySensor.stop();
            }
        } else {
            Log.d(TAG, "Invalid device list");
        }

        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    public void init() {

        Log.d(TAG, "init");
        // Repeated calls are no-ops until close clears the flag.
        if (initialized) {
            return;
        }

        // close sets the sensor to null, so a later init rebuilds it here.
        if (proximitySensor == null) {
            proximitySensor = AppRTCProximitySensor.create(SUMApplication.app(),
                    //   This method will be called each time a state change is detected.
                    new Runnable() {
                        public void run() {
                            if (proximitySensorEnable) {
                                onProximitySensorChangedState();
                            }
                        }
                    });
        }

        // Read before any change below, otherwise close would restore the in-call values instead
        // of the pre-call ones.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);

        // Picks the initial route from the current headset state before the receiver starts
        // delivering events.
        updateAudioDeviceState(hasWiredHeadset());

        registerForWiredHeadsetIntentBroadcast();
        initialized = true;
    }

    public void close() {
        Log.d(TAG, "close");
        if (!initialized) {
            return;
        }
        // Unregistered first so a plug event cannot re-route audio while the saved state is being
        // restored.
        unregisterForWiredHeadsetIntentBroadcast();
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        enableProximitySensor(false);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);

        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }

        initialized = false;
    }

    /**
     * Reached only from close after a successful init, which registered the receiver.
     */
    private void unregisterForWiredHeadsetIntentBroadcast() {
        apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
        wiredHeadsetReceiver = null;
    }

    public void enableProximitySensor(final boolean enabled) {
        proximitySensorEnable = enabled;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    private void registerForWiredHeadsetIntentBroadcast() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "state" extra defaults to 0 and is handled as unplugged.
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", 0);
                String name = intent.getStringExtra("name");
                Log.d(TAG, "BroadcastReceiver.onReceive" + AppRTCUtils.getThreadInfo()
                        + ": "
                        + "a=" + intent.getAction()
                        + ", s=" + (state == 0 ? "unplugged" : "plugged")
                        + ", m=" + (microphone == 1 ? "mic" : "no mic")
                        + ", n=" + name
                        + ", sb=" + isInitialStickyBroadcast());
                boolean hasWiredHeadset = (state == 1);
                switch (state) {
                    case 0:
                        updateAudioDeviceState(hasWiredHeadset);
                        break;

                    case 1:

                        // Ignores a plugged event when the headset is already selected, so a
                        // repeated plugged broadcast does not re-route or re-notify.
                        if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
                            updateAudioDeviceState(hasWiredHeadset);
                        }

                        break;
                    default:
                        Log.i(TAG, "Invalid state");
                        break;
                }

            }
        };

        apprtcContext.registerReceiver(wiredHeadsetReceiver, filter);
    }

    /**
     * The telephony feature is used as the test for an earpiece.
     */
    private boolean hasEarpiece() {
        return apprtcContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
    }

    @Deprecated
    private boolean hasWiredHeadset() {
        return audioManager.isWiredHeadsetOn();
    }


    /**
     * Example: headset plugged gives {WIRED_HEADSET} and routes to it; unplugged on a phone gives
     * {SPEAKER_PHONE, EARPIECE} and routes to the speaker.
     */
    private void updateAudioDeviceState(boolean hasWiredHeadset) {
        audioDevices.clear();
        if (hasWiredHeadset) {
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            audioDevices.add(AudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                audioDevices.add(AudioDevice.EARPIECE);
            }
        }
        Log.d(TAG, "audioDevices: " + audioDevices);

        if (hasWiredHeadset) {
            setAudioDevice(AudioDevice.WIRED_HEADSET);
        } else {
            setAudioDevice(defaultAudioDevice);
        }
    }


    /**
     * Switches the speakerphone directly, without updating selectedAudioDevice or notifying the
     * listener.
     */
    public void setSpeaker(boolean isChecked) {
        audioManager.setSpeakerphoneOn(isChecked);
    }

    void setMicrophoneMute(boolean on) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        // Skips the AudioManager call when already in the requested state.
        if (wasMuted == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    @Override
    public String toString() {
        return "AudioStreamManager{" +
                "initialized=" + initialized +
                ", audioManager=" + audioManager.getMode() +
                ", savedAudioMode=" + savedAudioMode +
                ", savedIsSpeakerPhoneOn=" + savedIsSpeakerPhoneOn +
                ", savedIsMicrophoneMute=" + savedIsMicrophoneMute +
                ", selectedAudioDevice=" + selectedAudioDevice +
                '}';
    }

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }
}

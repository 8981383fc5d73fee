package fm.android.conference.webrtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import im.sum.utils.Log;

/**
 * Watches the proximity sensor and runs the given Runnable on every near/far change. A device
 * without the sensor simply never reports "near".
 */
public class AppRTCProximitySensor implements SensorEventListener {
    private static final String TAG = AppRTCProximitySensor.class.getSimpleName();

    private final Runnable onSensorStateListener;
    private final SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean lastStateReportIsNear;

    private AppRTCProximitySensor(Context context, Runnable sensorStateListener) {
        onSensorStateListener = sensorStateListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    static AppRTCProximitySensor create(Context context, Runnable sensorStateListener) {
        return new AppRTCProximitySensor(context, sensorStateListener);
    }

    /**
     * Returns false when the device has no proximity sensor.
     */
    public boolean start() {
        if (sensorManager == null) {
            return false;
        }
        if (proximitySensor == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (proximitySensor == null) {
            Log.d(TAG, "no proximity sensor");
            return false;
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    public void stop() {
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }
    }

    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensors that only tell near or far report 0 for near and the maximum range for far.
        lastStateReportIsNear = event.values[0] < proximitySensor.getMaximumRange();
        Log.d(TAG, "proximity: " + (lastStateReportIsNear ? "near" : "far"));
        if (onSensorStateListener != null) {
            onSensorStateListener.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

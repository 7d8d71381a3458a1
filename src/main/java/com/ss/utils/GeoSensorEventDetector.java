/*
 * Turns accelerometer samples into callbacks: a smoothed gravity vector scaled by 100, plus
 * screen-down, screen-up and shake events. onCreate must run first to fetch the sensor manager and
 * accelerometer, and it keeps the callback only when both exist. startDetection unregisters any
 * earlier listener, sets the suppression windows, builds the listener once and registers it at UI
 * rate; stopDetection unregisters it. The pose timers (timeDown, timeUp) and the shake counters
 * (shakeCount, shakeBegin) are shared between these calls and the listener.
 */
package com.ss.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GeoSensorEventDetector {

    public static final int EVENT_SCREEN_DOWN = 1;
    public static final int EVENT_SCREEN_UP = 2;
    public static final int EVENT_SHAKE = 3;

    /**
     * Compared with the largest per-axis gap between the raw reading and the gravity estimate, in
     * sensor units, so a lower value makes a shake easier to trigger.
     */
    public static final float SHAKE_SENSITIVITY_HIGH = 4.0f;
    public static final float SHAKE_SENSITIVITY_NORMAL = 7.0f;
    public static final float SHAKE_SENSITIVITY_LOW = 11.0f;

    private SensorManager sensorManager;
    private Sensor defaultSensor;
    private GeoSensorEventListener callback;
    private SensorEventListener sensorEventListener;

    /**
     * Checked against gravity times 100, so 80 means each of x and y must stay under 0.8;
     * timeThreshold is how long, in ms, a pose must hold before its event fires.
     */
    private int directionThreshold = 80;
    private long timeThreshold = 200;
    /**
     * 0 means the pose has just been entered and timing starts on the next sample; Long.MAX_VALUE
     * - timeThreshold parks the timer so that adding timeThreshold reaches MAX_VALUE without
     * overflowing and never falls below now.
     */
    private long timeDown;
    private long timeUp;

    private long shakeBegin;
    private long shakeTimeOut = 300;
    private float shakeThreshold = SHAKE_SENSITIVITY_NORMAL;
    private int shakeCount;
    private int shakeCountThreshold = 3;
    private long ignoreDirectionUntil;
    private long ignoreShakeUntil;

    public interface GeoSensorEventListener {
        void onGeoSensorChanged(int x, int y, int z);
        void onGeoSensorEvent(int event);
    }

    public void onCreate(Context context, GeoSensorEventListener callback) {
        // Parks both timers, so a device already lying face down reports nothing until it leaves
        // that pose and enters it again.
        timeDown = timeUp = Long.MAX_VALUE - timeThreshold;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensorManager != null && defaultSensor != null) {
            this.callback = callback;
        }
    }

    public void setShakeSensitivity(float threshold) {
        shakeThreshold = threshold;
    }

    public void startDetection() {
        startDetection(0);
    }

    public void startDetection(long ignoreDirectionOrShakeTimeMS) {
        // Unregistering first stops the reused listener from being registered twice.
        stopDetection();

        shakeBegin = 0;
        // Screen up/down events and shakes are both suppressed for this period.
        ignoreDirectionUntil = System.currentTimeMillis() + ignoreDirectionOrShakeTimeMS;
        ignoreShakeUntil = ignoreDirectionUntil;

        if (sensorManager != null && defaultSensor != null) {
            // The listener is built once and reused, so its gravity estimate carries over across
            // stop and start.
            if (sensorEventListener == null) {
                sensorEventListener = new SensorEventListener() {

                    private float[] gravity;
                    private float[] accel;

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // low-pass filter to isolate gravity
                            final float alpha = 0.8f;
                            // Each sample moves the estimate 20% toward the reading. The first
                            // reading is the starting estimate, so a device lying still is no shake.
                            if (gravity == null) gravity = event.values.clone();
                            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
                            accel = event.values;
                        }
                        // accel is set only after the first accelerometer sample, which also
                        // guarantees gravity is non-null here.
                        if (accel != null) {
                            // Scaled and truncated, e.g. a gravity z of -9.7 becomes -970.
                            int x = (int)(gravity[0] * 100);
                            int y = (int)(gravity[1] * 100);
                            int z = (int)(gravity[2] * 100);

                            // callback
                            if (callback != null) callback.onGeoSensorChanged(x, y, z);

                            int absX = Math.abs(x);
                            int absY = Math.abs(y);
                            long now = System.currentTimeMillis();
                            // Face down means x and y near zero and z below -900. The first sample
                            // in the pose stores now, and a later sample more than 200 ms after it
                            // fires EVENT_SCREEN_DOWN once, then parks the timer. The timer parks
                            // even inside the ignore window, so a pose held through that window is
                            // never reported.
                            if (absX < directionThreshold && absY < directionThreshold && z < -900) {
                                if (timeDown == 0) timeDown = now;
                                else if (timeDown + timeThreshold < now) {
                                    if (callback != null && now > ignoreDirectionUntil) callback.onGeoSensorEvent(EVENT_SCREEN_DOWN);
                                    timeDown = Long.MAX_VALUE - timeThreshold;
                                }
                                // Clearing the opposite timer lets it start fresh when that pose
                                // is entered.
                                timeUp = 0;
                            } else if (absX < directionThreshold && absY < directionThreshold && z > 900) {
                                if (timeUp == 0) timeUp = now;
                                else if (timeUp + timeThreshold < now) {
                                    if (callback != null && now > ignoreDirectionUntil) callback.onGeoSensorEvent(EVENT_SCREEN_UP);
                                    timeUp = Long.MAX_VALUE - timeThreshold;
                                }
                                timeDown = 0;
                            } else {
                                timeDown = timeUp = 0;
                            }

                            // Three samples above the threshold within 300 ms of the first fire
                            // EVENT_SHAKE, then shakes are ignored for 1 s. With threshold 7 and
                            // strong samples at 0, 100 and 250 ms, the event fires at 250 and the
                            // lock-out lasts until 1250. A strong sample after the 300 ms window
                            // only resets the count, so the next strong sample starts a new run.
                            if (now > ignoreShakeUntil) {
                                float maxDT = Math.max(Math.max(Math.abs(accel[0] - gravity[0]), Math.abs(accel[1] - gravity[1])), Math.abs(accel[2] - gravity[2]));
                                if (maxDT > shakeThreshold) {
                                    if (shakeCount == 0) {
                                        shakeCount = 1;
                                        shakeBegin = now;
                                    } else if (shakeBegin + shakeTimeOut > now) {
                                        if (++shakeCount >= shakeCountThreshold) {
                                            if (callback != null) {
                                                callback.onGeoSensorEvent(EVENT_SHAKE);
                                            }
                                            ignoreShakeUntil = now + 1000;
                                            shakeCount = 0;
                                            shakeBegin = 0;
                                        }
                                    } else {
                                        shakeCount = 0;
                                        shakeBegin = 0;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
            }
            sensorManager.registerListener(sensorEventListener, defaultSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stopDetection() {
        if (sensorManager != null && defaultSensor != null) {
            try {
                sensorManager.unregisterListener(sensorEventListener);
            } catch (Exception e) {
            }
        }
    }

    /**
     * All three events depend only on an accelerometer being present; any other event code returns
     * false.
     */
    public static boolean isDetectable(Context context, int event) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        switch (event) {
            case EVENT_SCREEN_DOWN:
            case EVENT_SCREEN_UP:
            case EVENT_SHAKE:
                return sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
        }
        return false;
    }
}

/*
 * Turns sensor readings into a screen rotation in degrees and posts it to the given Handler as a
 * message with what set to ORIENTATION_SENSOR and arg1 set to the angle. When a handler is set,
 * each event sends one message. The angle is 0 to 359, or ORIENTATION_UNKNOWN when the reading
 * lies too close to the Z axis.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.sydelix.lcm.store.dena.menubar.MLog;

public class OrientationSensorListener implements SensorEventListener {
    private static final String TAG = "OrientationSensorListen";
    public static final int ORIENTATION_SENSOR = 10015; // 旋转消息标志位
    public static final int ORIENTATION_UNKNOWN = -1; // 无法确定屏幕朝向时返回的值
    private Handler rotateHandler;

    private static final int DATA_X = 0;
    private static final int DATA_Y = 1;
    private static final int DATA_Z = 2;

    public OrientationSensorListener(Handler handler) {
        rotateHandler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        MLog.d(TAG, "onSensorChanged::: sensorEvent");
        int orientation = ORIENTATION_UNKNOWN;
        float X = -sensorEvent.values[DATA_X];
        float Y = -sensorEvent.values[DATA_Y];
        float Z = -sensorEvent.values[DATA_Z];
        float magnitude = X * X + Y * Y;
        // Don't trust the angle if the magnitude is small compared to the z value
        if (magnitude * 4 >= Z * Z) {
            // This point is reached only when X² + Y² is at least a quarter of Z². The constant
            // converts radians to degrees.
            float OneEightyOverPi = 57.29577957855f;
            float angle = (float)Math.atan2(-Y, X) * OneEightyOverPi;
            // Example: raw values (9.8, 0, 0) give X = -9.8 and Y = 0, so atan2 gives 180 degrees
            // and 90 - 180 = -90, which normalises to 270. Raw values (0, 9.8, 0) give 90 degrees
            // and orientation 0.
            orientation = 90 - (int)Math.round(angle);
            // normalize to 0 - 359 range
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
        }
        if (rotateHandler != null) {
            rotateHandler.obtainMessage(ORIENTATION_SENSOR, orientation, 0).sendToTarget();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}

/*
 * Sensor listener that ignores every reading and accuracy change; dispatch always throws
 * NullPointerException because it executes throw null.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class SensorWatcher implements SensorEventListener {

  public final void dispatch() {
    throw null;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {}

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}

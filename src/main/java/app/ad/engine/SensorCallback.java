/*
 * Single-method callback that hands a ResultCode to its implementer through onComplete.
 */
package app.ad.engine;

public interface SensorCallback {

  void onComplete(ResultCode rc);
}

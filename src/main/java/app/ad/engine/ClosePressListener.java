/*
 * Callback that receives one AdEvent on each call to onEvent.
 */
package app.ad.engine;

public interface ClosePressListener {
    void onEvent(AdEvent event);
}

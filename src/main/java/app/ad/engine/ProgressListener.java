package app.ad.engine;

public interface ProgressListener {
  /**
   * Receives the key of a tapped control button: 0 close, 1 replay, 2 sound.
   */
  void onProgress(final int buttonKey);
}

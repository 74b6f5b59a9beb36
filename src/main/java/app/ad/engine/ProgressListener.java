package app.ad.engine;

public interface ProgressListener {
  /**
   * Receives progress of an operation as a percentage.
   */
  void onProgress(final int percent);
}

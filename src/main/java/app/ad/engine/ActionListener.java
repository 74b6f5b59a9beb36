/*
 * Single-method callback interface whose implementers receive onDone, which takes no arguments and
 * returns nothing.
 */
package app.ad.engine;

public interface ActionListener {
  void onDone();
}

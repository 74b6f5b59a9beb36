/*
 * Class whose only method, process, always throws NullPointerException through throw null.
 */
package app.sensor;

public final class Placeholder {

  public final void process() {
    throw null;
  }
}

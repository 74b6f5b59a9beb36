/*
 * Declares four close modes; no behaviour is attached to them here.
 */
package app.ad.engine;

public enum CloseMode {
    ALL, CLOSE_ONLY, CLOSE_EXCEPT, DISABLE
}

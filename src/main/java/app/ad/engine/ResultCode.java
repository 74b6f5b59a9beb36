/*
 * Four result values a caller can return; they carry no data.
 */
package app.ad.engine;

public enum ResultCode {
    SUCCESS, ERROR, EXIST_FILE, DOWNLOADING
}

/*
 * Callback that receives one result as a plain Object.
 */
package app.subtitles;

public interface FormatCallback {

    void onResult(Object result);
}

/*
 * Declares two no-argument callbacks, onStart and onStop, both returning nothing.
 */
package tv.miroro.recordsdk.record;

public interface RecordCallback {

    public void onStart();

    public void onStop();
}

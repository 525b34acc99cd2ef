/*
 * Host hooks for visibility and for empty versus content display.
 */
package tv.miroro.recordsdk.ui.viedomanager;

public interface  VideoManagerCallback {
	public void onVisible();
	public void showEmpty();
	public void showContent();
}

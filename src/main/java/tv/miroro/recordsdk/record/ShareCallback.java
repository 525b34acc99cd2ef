package tv.miroro.recordsdk.record;

import tv.miroro.recordsdk.datastruct.ShareInfo;

/**
 * Listener the app sets to share the live room.
 */
public interface ShareCallback {
	void onShare(ShareInfo info);
}

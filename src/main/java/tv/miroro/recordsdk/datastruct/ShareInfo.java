package tv.miroro.recordsdk.datastruct;

/**
 * What the share callback receives: title, link, text and thumbnail URL.
 */
public class ShareInfo {

	public String mTitle = null;

	public String mShareUrl = null;

	public String mContent = null;

	public String mThumbnail = null;
}

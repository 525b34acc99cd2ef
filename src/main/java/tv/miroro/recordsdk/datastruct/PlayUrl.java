/*
 * Protocol, name, three URL variants and the chosen one; release sets all six to null, so later
 * reads see nulls.
 */
package tv.miroro.recordsdk.datastruct;

public class PlayUrl {

	public String mProtocal = "";

	public String mName = "";

	public String mSDUrl = "";

	public String mHDUrl = "";

	public String mSHDUrl = "";

	public String mSelectedUrl = "";


	public void release(){
		mProtocal = null;
		mName = null;
		mSDUrl = null;
		mHDUrl = null;
		mSHDUrl = null;
		mSelectedUrl = null;
	}
}

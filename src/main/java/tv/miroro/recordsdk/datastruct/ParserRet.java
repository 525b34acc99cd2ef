/*
 * Generic parse result: a code, a message, and data held either as an Object or in a SparseArray.
 */
package tv.miroro.recordsdk.datastruct;

import android.util.SparseArray;

public class ParserRet {
	public int mRc;
	public SparseArray mData2;
	public Object mData;
	public String mMessage;
}

/*
 * Serializable wrapper around a list of GameCommentItem; release empties and drops the list, so
 * mGameCommentList reads null afterwards.
 */
package tv.miroro.recordsdk.datastruct;

import java.io.Serializable;
import java.util.ArrayList;

public class GameCommentBean implements Serializable {
	public ArrayList<GameCommentItem> mGameCommentList = new ArrayList<GameCommentItem>();

	public void release(){
		if (mGameCommentList != null){
			mGameCommentList.clear();
			mGameCommentList = null;
		}
	}
}

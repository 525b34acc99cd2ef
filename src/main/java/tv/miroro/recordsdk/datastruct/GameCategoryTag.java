/*
 * Decodes a category id, name and a GameTag list built from the "games" array; the no-argument
 * constructor leaves every field at its initial value.
 */
package tv.miroro.recordsdk.datastruct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameCategoryTag {
	public long categoryId = 0 ;

	public String categoryName = null;

	public ArrayList<GameTag> gameTagList = null;

	public GameCategoryTag(JSONObject jsonObject){
		// Any exception stops parsing but keeps the tags already added, so the list may be partly
		// filled.
		gameTagList = new ArrayList<GameTag>();
		try {
			categoryId = jsonObject.getLong("categoryId");
			categoryName = jsonObject.getString("categoryName");
			JSONArray objArr = jsonObject.getJSONArray("games");
			for(int i = 0; i < objArr.length(); i++){
				JSONObject obj = objArr.getJSONObject(i);
				gameTagList.add(new GameTag(obj));
			}
		}catch (Exception e){

		}
	}

	public GameCategoryTag(){

	}
}

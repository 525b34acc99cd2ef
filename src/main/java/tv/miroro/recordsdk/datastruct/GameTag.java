/*
 * Game id and name read from a JSON object with "id" and "name"; neither constructor sets
 * mPosition.
 */
package tv.miroro.recordsdk.datastruct;

import org.json.JSONObject;

public class GameTag {
	
	public long gameId = 0;	
	public String gameName = null;
	public int mPosition = 0;

	public GameTag(){}

	public GameTag(JSONObject jsonObject){
		try {
			gameId = jsonObject.getLong("id");
			gameName = jsonObject.getString("name");
		}catch (Exception e){

		}
	}
}

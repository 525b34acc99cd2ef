/*
 * Serializable gift description with id, name, text, icon URL and point value; toString joins
 * every field for logging.
 */
package tv.miroro.recordsdk.datastruct;

import java.io.Serializable;

public class GiftInfo implements Serializable {
	
	public int id;

	public String giftName;

	public String giftDesc;

	public String giftIconUrl;

	public int giftPoint;
	
	
	@Override
	public String toString() {
		return "id: " + id + " gift name: " + giftName + " gift desc: " + giftDesc + " gift icon url: " +
		giftIconUrl + " gift point: " + giftPoint;
	}
}

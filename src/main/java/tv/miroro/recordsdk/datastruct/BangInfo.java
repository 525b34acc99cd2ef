/*
 * Plain holder for a named point value with two icon strings; toString joins all four fields for
 * logging.
 */
package tv.miroro.recordsdk.datastruct;

public class BangInfo {
	public int bangPoint;

	public String bangIcon;

	public String readyIcon;

	public String bangName;

	@Override
	public String toString() {
		return "bang name: " + bangName + " bang point: " + bangPoint +
		" ready icon " + readyIcon + " bang icon " + bangIcon;
	}
}

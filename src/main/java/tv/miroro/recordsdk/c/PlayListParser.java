/*
 * Turns the resolver's JSON answer into a ParserRet: result code from "code", optional "message",
 * and, only when the code is 0, a list of PlayUrl entries from "data" with protocol, name and
 * three play URLs, each copied only when present.
 */
package tv.miroro.recordsdk.c;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.miroro.recordsdk.datastruct.ParserRet;
import tv.miroro.recordsdk.datastruct.PlayUrl;
import tv.miroro.recordsdk.utils.DebugLogger;

public class PlayListParser
{
    public PlayListParser(){}

    /**
     * Any parsing failure is caught and logged: a missing "code" leaves mRc at -1 with no data,
     * and an entry that is not an object stops the loop with the entries read so far kept.
     */
    public static ParserRet parsePlayList(JSONObject json)
    {
        DebugLogger.logDebug("Parser_Player", "parseGetPlayList :" + json.toString());
        int rc = -1;
        String msg = "";
        ArrayList<PlayUrl> data = null;
        try
        {
            rc = json.getInt("code");
            if (json.has("message"))
                msg = json.getString("message");
            DebugLogger.logInfo("Parser_Player", "rc = " + rc + " msg=" + msg);

            // Example: {"code":0,"data":[{"name":"a","hdPlayUrl":"u"}]} gives mRc 0 and one
            // PlayUrl with mName a and mHDUrl u, its other fields untouched; a nonzero code gives
            // null data.
            if (0 == rc && json.has("data"))
            {
                data = new ArrayList<PlayUrl>();
                JSONArray urls = json.getJSONArray("data");
                int size = urls.length();
                for (int i = 0; i < size; i++)
                {
                    PlayUrl url = new PlayUrl();
                    JSONObject o = urls.optJSONObject(i);
                    if(o.has("protocol"))
                        url.mProtocal = o.getString("protocol");
                    if(o.has("name"))
                        url.mName = o.getString("name");
                    if (o.has("sdPlayUrl"))
                        url.mSDUrl = o.getString("sdPlayUrl");
                    if (o.has("shdPlayUrl"))
                        url.mSHDUrl = o.getString("shdPlayUrl");
                    if (o.has("hdPlayUrl"))
                        url.mHDUrl = o.getString("hdPlayUrl");
                    data.add(url);
                }
                DebugLogger.logInfo("Parser_Player", "tv.miroro.recordsdk.parser sucess");
            }else {
                data = null;
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Parser_Player", "error " + e.toString());
        }
        ParserRet ret = new ParserRet();
        ret.mData = data;
        ret.mRc = rc;
        ret.mMessage = msg;
        return ret;
    }
}

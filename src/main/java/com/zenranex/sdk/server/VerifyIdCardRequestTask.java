/*
 * Posts an ID-card number and name with the user's token, under method code 50, to the ID
 * verification endpoint in the background. It returns the raw response string unparsed.
 */
package com.zenranex.sdk.server;

import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJURL;
import com.zenranex.sdk.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyIdCardRequestTask extends BaseRequestTask{

    public VerifyIdCardRequestTask(HttpRequestResultListener listener) {
        super(listener);
    }
    
	@Override
	protected Object doInBackground(Object... params) {
	    VerifyIdCardReq req  =(VerifyIdCardReq) params[0];
	    // This stays empty when building the JSON throws, so the caller then receives an empty
	    // string instead of a response.
	    String result = "";
	    try {
            JSONObject js = new JSONObject();
            js.put("version", LJConstant.VersionCode);
            js.put("method", LJConstant.VerifyIdCard);
            js.put("token", req.token);
            js.put("idcardnum", req.idcardnum);
            js.put("idcardname", req.idcardname);
            result = HttpUtils.doPost(groupAccountUrl(LJURL.VerifyIDCard,js.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return result;
	}

}

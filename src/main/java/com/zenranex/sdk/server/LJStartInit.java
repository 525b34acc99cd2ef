/*
 * Starts the SDK in two steps. The constructor loads ljconfig.properties from assets into the
 * shared GlobalData (debug flag and server URL), and doSDKInit then sends an InitRequestTask that
 * carries phone info, with this object as its listener. onHttpRequestResult parses the reply,
 * saves its verify levels and sets LJState. On code 1 it also starts the update check and loads
 * two app web URLs, and in every case it ends by reporting the code to LJCallbackListener.
 */
package com.zenranex.sdk.server;

import android.app.Activity;
import android.content.Context;

import com.zenranex.sdk.common.AppWebURL;
import com.zenranex.sdk.common.GlobalData;
import com.zenranex.sdk.common.LJCallbackListener;
import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJState;
import com.zenranex.sdk.util.AF;
import com.zenranex.sdk.util.LJLog;
import com.zenranex.sdk.util.SPUtils;

import tv.miroro.recordsdk.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LJStartInit implements HttpRequestResultListener{ 
	private    Context ctx; 
	public  Properties mConfig = new Properties();  
 
	public LJStartInit(Context ctx){
		this.ctx = ctx; 
		try { 
			InputStream s = ctx.getAssets().open("ljconfig.properties");  
			mConfig.load(s);  
		    // Boolean.valueOf gives true only for "true" in any letter case, so a missing or
		    // misspelled isDebug entry means debug off.
		    GlobalData.getInstance().setDebug(Boolean.valueOf(mConfig.getProperty("isDebug")));
		    GlobalData.getInstance().setURL(mConfig.getProperty("URL"));
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void doSDKInit(Context ctx){
		  if(GlobalData.getInstance().isDebug()){
			  CommonUtils.showToast(ctx, "ZENRANEX SDK DEBUG MODE !");
		  }
		  if(!CommonUtils.isNetworkAvailable(ctx)){
			  // With no network, no request is sent and the callback gets 0 right away; 0 is not
			  // SUCCESS or any other result code in LJConstant.
			  LJCallbackListener.finishInitProcess(0);
		  }else{
			    InitReq req = new InitReq(); 
				// Because of this cast, the Context passed to doSDKInit must be an Activity.
				req.phoneInfo = AF.phoneInfo((Activity)ctx); 
				InitRequestTask task = new InitRequestTask(this); 
				task.execute(req);
		 
		  }
	}
    
	/* (non-Javadoc)
	 * @see com.zenranex.sdk.server.HttpRequestResultListener#onHttpRequestResult(java.lang.Object)
	 */
	@Override
	public void onHttpRequestResult(Object result) { 
		InitRsp rsp = new InitRsp();
		rsp.parse(result.toString());
		LJLog.log(LJConstant.TAG, "--locojoyplatform initial result:--"+result.toString(), 3);
		LJLog.log(LJConstant.TAG, "loginverifylevel:" + rsp.loginverifylevel, 3);
		LJLog.log(LJConstant.TAG, "regverifylevel:" + rsp.regverifylevel, 3);
		LJLog.log(LJConstant.TAG, "quickloginverifylevel:" + rsp.quickloginverifylevel, 3);
		LJLog.log(LJConstant.TAG, "quickloginverifylevel:" + rsp.quickloginverifylevel, 3);
	 
		SPUtils.saveString(ctx, LJConstant.LJ_LOGIN_VERIFY_LEVEL, rsp.loginverifylevel);
		SPUtils.saveString(ctx, LJConstant.LJ_REGVERIFY_LEVEL, rsp.regverifylevel);
		SPUtils.saveString(ctx, LJConstant.LJ_QUICK_LOGIN_VERIFY_LEVEL, rsp.quickloginverifylevel);
		
		
		if(rsp.code == LJConstant.SUCCESS){
			LJState.getInstance().setState(1);
			CheckAppUpdate cau = CheckAppUpdate.getInstance();
			cau.startCheck(ctx);
			new AppWebURL().loadAppWebURL(ctx,"1");
			new AppWebURL().loadAppWebURL(ctx,"2");
		}else{
			LJState.getInstance().setState(2);
		}
		LJCallbackListener.finishInitProcess(rsp.code);
	}
 
}

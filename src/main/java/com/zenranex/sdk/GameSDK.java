/*
 * Connects a game's native layer to an account and payment SDK, WeChat sharing, statistics
 * services and a live-streaming SDK, all through static methods. setCurrentActivity must run
 * first: it stores the Activity that the other methods use, hands it to the SDK, loads the
 * ljsdk.cfg asset into mLJSdkCfg and, when that config holds a WeChat app id, registers weixinAPI.
 * Calls that drive SDK screens are posted to the UI thread. The listener turns the SDK's numeric
 * results into the native callbacks declared at the end. onDestroy clears sdk and the Activity, so
 * later calls that use them throw NullPointerException.
 */
package com.zenranex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zenranex.stat.LJStatistics;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.miroro.playsdk.MiroRoTVSDK;
import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.OnlineStatusCallback;

public class GameSDK{
	/**
	 * Starts as an empty object, so each key getter returns "" until readLJSdkConfig parses a
	 * config.
	 */
	private static JSONObject mLJSdkCfg = new JSONObject();
	/**
	 * Stays null when the config has no weixin_appid, and then shareWithWechat does nothing.
	 */
	public static IWXAPI weixinAPI = null;

	private static Activity _gameActivity  = null;
	private static ZenranexSDK sdk = new ZenranexSDK();
	/**
	 * The single listener that init registers on the SDK; every SDK result reaches the game
	 * through it.
	 */
	private static SdkListener listener = new SdkListener()
	{
        /**
         * 回调接口
         * @param cmdType 回调类型
         * @param cmdData 回调数据
         */
        @Override
        public void onCallBack(int cmdType, String cmdData)
        {
        	Log.d("LJSDK", "LJSDK onCallBack " + "  " + cmdType + " " + cmdData);
            // Each result type maps to a native callback whose first argument is 1 for success and
            // 0 for failure. For example, cmdType 9 calls payCb(1, order) and 10 calls payCb(0,
            // order). Type 3 and any unlisted type fall to default and are dropped.
            switch (cmdType)
            {
            	case 0:
                	initCb(1,sdk.getChannel());
                	break;
            	case 1:
                	initCb(0,sdk.getChannel());
                	break;
            	case 2:
                	// Channel, user id and session are read from the SDK when the callback fires;
                	// the failure cases pass empty strings instead.
                	loginCb(1,sdk.getChannel(),sdk.getUserID(), sdk.getSession());
                	break;
            	case 4:
                	loginCb(0,sdk.getChannel(),"","");
                	break;
            	case 5:
                	logoutCb(1);
                	break;
            	case 6:
                	logoutCb(0);
                	break;
            	case 7:
            		switchAccountCb(1,sdk.getChannel(),sdk.getUserID(), sdk.getSession());
                	break;
            	case 8:
            		switchAccountCb(0,sdk.getChannel(),"","");
                	break;
            	case 9:
                	payCb(1,sdk.getOrder());
                	break;
            	case 10:
                	payCb(0,sdk.getOrder());
                	break;
            	case 11:
            		exitSdkCb();
            		break;
                default:
                    break;
            }
        }
	};
	
	/**
	 * 设置Activity对象
	 * @param activity Activity对象
	 */
	public static void setCurrentActivity(Activity activity)
	{
		// The config has to be read before getWeiXinAppId, which looks its key up in mLJSdkCfg.
		_gameActivity = activity;
		sdk.setCurrentActivity(_gameActivity);
		readLJSdkConfig(_gameActivity);
		String weixinAppId=getWeiXinAppId();
		// A missing key gives "", so registration is skipped and weixinAPI keeps whatever value it
		// already had.
		if(!weixinAppId.equals(""))
		{
			weixinAPI = WXAPIFactory.createWXAPI(_gameActivity, weixinAppId, true);
			weixinAPI.registerApp(weixinAppId);
		}
	}
	
	/**
	 * 功能是否支持
	 * @param cmd 功能名称
	 * @return 支持返回1，否则返回0
	 */
	public static int isFunctionSupported(String cmd)
	{
		// Maps the SDK's boolean to an int, 1 for supported and 0 otherwise.
		return sdk.isFunctionSupported(cmd)?1:0;
	}
	
	/**
	 * SDK初始化
	 */
	public static void init()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
			@Override
            public void run()
            {
            	
            	// The listener is set before init so that the init result (types 0 or 1) reaches
            	// initCb.
            	sdk.setSdkListener(listener);
            	sdk.init();
            	
            	
            }
		});
	}
	
	/**
	 * 登录
	 */
	public static void login()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	
            	sdk.login();
            }
        });
	}
	
	/**
	 * 注销
	 */
	public static void logout()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	
            	sdk.logout();
            }
        });
	}
	
	/**
	 * 切换账号
	 */
	public static void switchAccount()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	
            	sdk.switchAccount();
            }
        });
	}
	
	/**
	 * 退出接口
	 */
	public static void exitSdk()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// When the SDK has no exit of its own, the game's confirmation dialog is shown
            	// instead.
            	if(sdk.isFunctionSupported("exit"))
            	{
            		sdk.exit();
            	}
            	else
            	{
            		showExitDialog();
            	}
            }
        });
		
	}
	
	/**
	 * 帐号中心
	 */
	public static void enterPlatform()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	sdk.enterPlatform();
            }
        });
	}
	
	/**
	 * 支付
	 * @param pId 道具ID
	 * @param pName 道具名称
	 * @param pDesc 道具描述
	 * @param pPrice 道具金额
	 * @param pCount 道具数量
	 * @param pRate 比例
	 * @param uId 用户ID
	 * @param uName 用户名称
	 * @param uGrade 用户等级
	 * @param uBalance 用户余额
	 * @param serverId 区 id
	 * @param ext 扩展数据
	 */
	public static void pay(final String pId, final String pName, final String pDesc, final int pPrice, final int pCount, final int pRate, final String uId, final String uName, final int uGrade, final int uBalance, final String serverId, final String ext)
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// Numbers are sent as decimal strings, so pPrice 600 becomes "600". The SDK
            	// receives only this map, keyed by these fixed names.
            	Map<String, String> req = new HashMap<String, String>();
        		req.put("Product_Id", pId);
        		req.put("Product_Name", pName);
        		req.put("Product_Description", pDesc);
        		req.put("Product_Price", ""+pPrice);
        		req.put("Product_Count", ""+pCount);
        		req.put("Product_Rate", ""+pRate);
        		req.put("Role_Id", uId);
        		req.put("Role_Name",uName);
        		req.put("Role_Grade", ""+uGrade);
        		req.put("Role_Balance", ""+uBalance);
        		req.put("Server_Id", serverId);
        		req.put("EXT", ext);
            	
            	sdk.pay(req);
            }
        });
	}
	
	/**
	 * 显示SDK悬浮窗
	 */
	public static void showToolBar(final int align)
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	sdk.showToolBar(align);
            }
        });
	}
	
	/**
	 * 隐藏SDK悬浮窗
	 */
	public static void hideToolBar()
	{
		_gameActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	sdk.hideToolBar();
            }
        });
	}
	
	
	/**
	 * 角色创建信息
	 * @param roleId 角色id
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param serverId 服务器id
	 * @param serverName 服务器名字
	 */
	public static void createRoleStat(String roleId, String roleName,
			String roleLevel, String serverId, String serverName)
	{
		// Unlike the SDK screen calls, the role reports run on the caller's thread.
		Map<String, String> inf=new HashMap<String, String>();
		inf.put("Role_Id",roleId);
		inf.put("Role_Name", roleName);
		inf.put("Role_Level",roleLevel);
		inf.put("Server_Id",serverId);
		inf.put("Server_Name",serverName);
		sdk.createRole(inf);
	}
	
	/**
	 * 角色进游戏信息
	 * @param roleId 角色id
	 * @param roleName 角色名称
	 * @param roleLevel 角色等级
	 * @param serverId 服务器id
	 * @param serverName 服务器名字
	 */
	public static void enterGameStat(String roleId, String roleName,
			String roleLevel, String serverId, String serverName)
	{
		Map<String, String> inf=new HashMap<String, String>();
		inf.put("Role_Id",roleId);
		inf.put("Role_Name", roleName);
		inf.put("Role_Level",roleLevel);
		inf.put("Server_Id",serverId);
		inf.put("Server_Name",serverName);
		sdk.enterGame(inf);
	}
	
	/**
	 * Sends the same five-key role map as createRoleStat and enterGameStat, through the SDK's
	 * recordRoleInf.
	 */
	public static void recordRoleInf(String roleId, String roleName,
			String roleLevel, String serverId, String serverName)
	{
		Map<String, String> inf=new HashMap<String, String>();
		inf.put("Role_Id",roleId);
		inf.put("Role_Name", roleName);
		inf.put("Role_Level",roleLevel);
		inf.put("Server_Id",serverId);
		inf.put("Server_Name",serverName);
		sdk.recordRoleInf(inf);
	}
	
	/**
	 * Activity生命周期相关函数
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The game Activity has to forward each of its lifecycle events here, and each one is
		// passed straight to the SDK.
		sdk.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void onNewIntent(Intent intent)
	{
		sdk.onNewIntent(intent);
	}
	
	public static void onWindowFocusChanged(boolean hasFocus)
	{
		sdk.onWindowFocusChanged(hasFocus);
	}
	
	public static void onResume()
	{
		sdk.onResume();
	}
	
	public static void onPause()
	{
		sdk.onPause();
	}
	
	public static void onStart()
	{
		sdk.onStart();
	}
	
	public static void onStop()
	{
		sdk.onStop();
	}
	
	public static void onRestart()
	{
		sdk.onRestart();
	}
	
	public static void onDestroy()
	{
		sdk.destroy();
		// After this line, any method that touches sdk or _gameActivity fails until
		// setCurrentActivity runs again, and sdk is not recreated.
		sdk = null;
		_gameActivity = null;
	}
	
	/**
     * 退出提示框
     */
    private static void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_gameActivity);
        
        builder.setTitle("\u93bb\u612e\u305a");
        builder.setMessage("\u7ead\ue1bc\u757e\u95ab\ufffd\u56ad\u935a\ufffd");
        // Confirming calls exitSdkCb directly, the same native callback the listener uses for type
        // 11.
        builder.setPositiveButton("\u7ead\ue1bc\u757e", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                exitSdkCb();
            }
        });
        
        builder.setNegativeButton("\u9359\u6828\u79f7", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        
        Dialog notice = builder.create();
        // Because the dialog cannot be cancelled, the back key and outside taps leave it open;
        // only the two buttons close it.
        notice.setCancelable(false);
        notice.setCanceledOnTouchOutside(false);
        notice.show();
    }
    
    public static void statisticRegister(String platformId, String roleId, String roleName, String serverId)
    {
    	// The stored Activity is the context for the statistics calls, so these need
    	// setCurrentActivity to have run first.
    	LJStatistics.getInstance().onRegister(_gameActivity, platformId, roleId, roleName, serverId);
    }
    
    public static void statisticLogin(String platformId, String roleId, String roleName, String serverId)
    {
    	LJStatistics.getInstance().onLogin(_gameActivity, platformId, roleId, roleName, serverId);
    	Log.d("sdk-statisticLogin", "platformId="+platformId+" roleId="+roleId+" roleName="+roleName+"serverId="+serverId);
    }
	
    
	
	/**
	 * Reads the asset into one buffer, decodes it with the platform default charset, and parses it
	 * into mLJSdkCfg. It returns the raw text. If the file is missing, empty or not valid JSON, it
	 * returns "" and mLJSdkCfg keeps its earlier value, which is empty on the first call.
	 */
	public static String readLJSdkConfig(Context context) {
		String file = "ljsdk.cfg";
		try {
			InputStream inputSteam = context.getAssets().open(file);
			if (inputSteam.available() > 0) {
				byte buffer[] = new byte[inputSteam.available()];
				new DataInputStream(inputSteam).readFully(buffer);
				inputSteam.close();
				
				String js = new String(buffer);
				
				mLJSdkCfg = new JSONObject(js);
				
				return js;
			}
			inputSteam.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns "" when the key is absent, because the JSONException is caught; so does a config that
	 * was never loaded.
	 */
	public static String getGameID()
	{
		String gameID = "";
		try {
			gameID = mLJSdkCfg.getString("ld_game_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return gameID;
	}
	
	public static String getChannelID()
	{
		String channelId = "";
		try {
			channelId = mLJSdkCfg.getString("channel");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return channelId;
	}
	
	public static String getTDGAKey()
	{
		String key = "";
		try {
			key = mLJSdkCfg.getString("tdga_key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	public static String getTDADKey()
	{
		String key = "";
		try {
			key = mLJSdkCfg.getString("tdad_key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	private static String getWeiXinAppId()
	{
		String appId = "";
		try {
			appId = mLJSdkCfg.getString("weixin_appid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appId;
	}
	
	/**
	 * 分享微信
	 */
	
	public static native void shareResultHandler(int code); 
	
	/**
	 * Shares the app's launcher icon as an image to the WeChat timeline. When the WeChat app is
	 * not installed, a toast is posted on the UI thread instead. Any exception while building or
	 * sending the request is printed and swallowed.
	 */
	public static void shareWithWechat(){
		if(weixinAPI!=null)
		{
			if(!weixinAPI.isWXAppInstalled())
			{
				

				_gameActivity.runOnUiThread(new Runnable()
		        {
		            public void run()
		            {
		            	Toast.makeText(_gameActivity, "请先安装微信客户端，再次尝试分享~", Toast.LENGTH_LONG).show();
		            }
		        });
			}
			else
			{

				// The resource id of the application icon, decoded below as the shared picture.
				int resId = _gameActivity.getApplicationInfo().icon;
				try {
					
					Bitmap bmp = BitmapFactory.decodeResource(_gameActivity.getResources(),resId);
					WXImageObject imgObj = new WXImageObject(bmp);
					
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
					
					// The 50×50 thumbnail is recycled inside bmpToByteArray because needRecycle is
					// true.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
					bmp.recycle();
					msg.thumbData = bmpToByteArray(thumbBmp, true);
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time in milliseconds gives each request its own transaction
					// string.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// This scene selects the timeline rather than a chat.
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					weixinAPI.sendReq(req);					
 				} catch (Exception e) {
 					e.printStackTrace();
 				}
			}
		}
    }
	/**
	 * Draws the bitmap into an RGB_565 copy of the same size, compresses it as JPEG at quality 100
	 * and returns the bytes. When needRecycle is true, the source bitmap is recycled after
	 * drawing. The copy is always recycled after compression. On the normal path the loop runs
	 * once, because the try block returns.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {  
		final int WEIXIN_SHARE_IMAGE_THUMB_LENGTH = 32000;
        int width = bmp.getWidth();  
        int height = bmp.getHeight();  
  
        // RGB_565 has no alpha channel, so transparent pixels do not carry into the JPEG.
        Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  
        Canvas localCanvas = new Canvas(localBitmap);  
  
        while (true) {  
            localCanvas.drawBitmap(bmp, new Rect(0, 0, width, height), new Rect(0, 0,  
                    width, height), null);  
            if (needRecycle)  
                bmp.recycle();  
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();  
            localBitmap.compress(Bitmap.CompressFormat.JPEG, 100,  
                    localByteArrayOutputStream);  
            localBitmap.recycle();  
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();  
            try {  
                localByteArrayOutputStream.close();  
                // The 32000-byte limit is only logged: a 40000-byte result is still returned as it
                // is.
                if (arrayOfByte.length >= WEIXIN_SHARE_IMAGE_THUMB_LENGTH) {  
                    Log.d("herolog",  
                            "size is over the 32000 realsize == "  
                                    + arrayOfByte.length);  
                }  
                return arrayOfByte;  
            } catch (Exception e) {  
                width = bmp.getHeight();  
                height = bmp.getHeight();  
            }  
        }  
    }  
	/*统计接口*/
	public static void baiduUserEvent(String eventId, String eventName)
	{

        // Reports a custom event to Baidu statistics through the application context of the stored
        // Activity.
        StatService.onEvent(_gameActivity.getApplicationContext(), eventId, eventName);
	}
	
	
	/** 直播接口*/
	public static native String cstvGetUserInfoStrCallBack();
	public static native void cstvStartOnlineRecordCallBack(int code,String msg);
	/**
	 * Starts online recording for the given user and reports the outcome through
	 * cstvStartOnlineRecordCallBack: 0 on success, 1 with the SDK's message on failure, and 2 when
	 * the stream goes offline. The start call is made on the caller's thread, and the callbacks
	 * may arrive after this method returns.
	 */
	public static void cstvStartOnlineRecord(
			String mGameUid,
			String nickName,
			String gameName, 
			String title, 
			int resolution)
	{
		Log.d("CSTV", "CSTV JAVA cstvStartOnlineRecord Begin  gameName : " + gameName + " title : " + title);
		
		GameUserInfo gui = new GameUserInfo();
		gui.mGameUid = mGameUid;
		gui.nickName = nickName;
		
		MiroRoRecord.instance().startOnlineRecord(_gameActivity,
				gui,"魔法卡牌大师",title,1,resolution,
				new OnlineStatusCallback(){
					@Override
					public void onSuccess() {
						Log.d("CSTV","CSTV OnlineStatusCallback onSuccess");
						//成功回调
						cstvStartOnlineRecordCallBack(0,"onSuccess");
					}

					@Override
					public void onFailure(String msg) {
						Log.d("CSTV","CSTV OnlineStatusCallback onFailure" + msg);
						//失败回调
						cstvStartOnlineRecordCallBack(1,msg);
					}
					@Override
					public void offline() {
						Log.d("CSTV","CSTV OnlineStatusCallback offline");
						//离线回调
						cstvStartOnlineRecordCallBack(2,"offline");
					}
				});
		Log.d("CSTV", "CSTV JAVA cstvStartOnlineRecord End");
	}
	//显示直播界面入口
	public static void cstvShowOnlineRoomList(String mGameUid)
	{
		// Opens the streaming SDK's room list screen for the given game user id, with the stored
		// Activity as host.
		MiroRoTVSDK.instance().getOnlineRoomListWithUI(_gameActivity, mGameUid);
	}

	/** 游戏回调 */
	public static native void exitSdkCb();

	public static native void initCb(int code, String channel);

	public static native void loginCb(int code, String channel, String userId, String session);

	public static native void logoutCb(int code);

	public static native void payCb(int code, String order);

	public static native void switchAccountCb(int code, String channel, String userId, String session);

}

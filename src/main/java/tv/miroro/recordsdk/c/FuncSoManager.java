/*
 * Keeps a native function library in app storage and loads it with System.load. init first
 * releases any earlier instance, copies the library out of the bundled assets when none is on
 * disk, then builds an instance whose constructor starts a background check. That check finds the
 * current library version, loading the library when no version is stored, asks HostConfigurator
 * for update info and downloads a replacement over the old file. The static instance and soLoaded
 * are shared by all these paths, and soLoaded keeps the library from being loaded twice. A stored
 * version of 0 or less means the version must be read again from the loaded library.
 */
package tv.miroro.recordsdk.c;

import android.content.Context;
import android.content.res.AssetManager;

import com.kascend.miroro.jni.ParserJni;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.api.HostConfigurator;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;

/**
 * Description:function so manager
 */
public class FuncSoManager {
	/**
	 * Current instance; release clears it, and soLoaded is reset only when an instance existed.
	 */
	private static FuncSoManager instance = null;
	private static boolean soLoaded = false;
	public final static String soPath = MiroRoRecord.PLAYER_INI_PATH + "libcsfun.so";
	private final static String soTmpPath = MiroRoRecord.PLAYER_INI_PATH + "libcsfun.sotmp";
	/**
	 * Set only inside checkUpdate; it stays null when no network was available, so
	 * stopUpdateThread then has nothing to interrupt.
	 */
	private Thread updateThread = null;
	public FuncSoManager(){
		checkUpdate();		
	}
	
	public static void init(Context context){
		// Drops the previous instance and interrupts its update thread before the asset check and
		// the new instance.
		release();
		boolean fileExist = new File(soPath).exists();
		// Check if so file exist
		if(!fileExist){
			copyAssetSo(context);
		}
		createInstance();
	}
	
	private static void createInstance(){
		instance = new FuncSoManager();
		DebugLogger.logDebug("funcSoManager", "end init funcSoManager");
	}
	
	public static void release(){
		if(null != instance){
			soLoaded = false;
			// interrupt only signals the thread; a download already running is not waited for.
			instance.stopUpdateThread();
			instance = null;
		}
	}
	
	private void stopUpdateThread(){
		if(updateThread != null && (updateThread.isAlive())){
			updateThread.interrupt();
		}
		updateThread = null;
	}
	
	public static boolean copyAssetSo(Context context)
	{
		// Returns true only after the asset was written and the stored version reset; a null
		// context, no asset manager or any exception gives false.
		boolean bRet=false;
		if(context == null){
			return bRet;
		}
		DebugLogger.logDebug("funcSoManager", "CopyAssetPatch");
		AssetManager asset_manager = context.getAssets();
		if(null == asset_manager){
			return bRet;
		}
		try {
			InputStream is = asset_manager.open("libcsfun.so");
			if(null == is){
				DebugLogger.logDebug("funcSoManager", "CopyAssetPatch :can not found asset so file");
				return bRet;
			}
			File soFile = new File(soPath);
			// The old file is deleted first; when there was none, the parent folder may also be
			// missing and is created.
			if(soFile.exists()){
				soFile.delete();
			}else{
				// Borrow this file object to check and create the so target folder
				soFile.getParentFile().mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(soPath, false);
			
			// The buffer is sized from available() and filled with one readFully call; with 0 an
			// empty file is written.
			int len = is.available();
			if(len>0){
				byte[] data = new byte[len];
				new DataInputStream(is).readFully(data);
				fos.write(data);
				fos.flush();
			}
			fos.close();
			is.close();
			
			// Version 0 marks the copied library as unversioned, so the next update check loads it
			// and asks the engine for its real version.
			AppPrefs.getInstance().setFuncsVersion(0);
			bRet=true;
		} catch (Exception e) {
			DebugLogger.logException("funcSoManager", "CopyAssetPatch exception:"+ e.getMessage(), e);
			bRet=false;
		}
		return bRet;
	}

	/**
	 * Downloads into soTmpPath and moves the file onto soPath only when the byte count matches;
	 * returns true only after that move.
	 */
	private boolean downloadSo(HostConfigurator.UpdateInfo info){
		boolean ret = false;
		DebugLogger.logDebug("funcSoManager","downloadNewVersion start url:"+info.url);
		InputStream inputStream=null;
	    OutputStream outStream=null;
		try {
			  URL url= new URL(info.url);
		      URLConnection urlconn=url.openConnection();
		      long fileSize= urlconn.getContentLength();
		      DebugLogger.logDebug("funcSoManager","downloadNewVersion get file size:"+fileSize);
		      inputStream = urlconn.getInputStream();
		      DebugLogger.logDebug("funcSoManager","downloadNewVersion get file stream:"+inputStream);
		      if(inputStream == null){
		    	  return ret;
		      }
		      DebugLogger.logDebug("funcSoManager","stream is not null");
		      File file = new File(soTmpPath);
		      if(file.exists()){
		    	   file.delete();
		      }
		      outStream = new FileOutputStream(file);
		      byte []buf=new byte[1024];
		      long currentSize=0;
		      long num=0;
		      
		      // Reads to the end: without a Content-Length the reported size is -1
		      while ((num=inputStream.read(buf, 0, 1024)) != -1)
		      {
				currentSize+=num;
				outStream.write(buf, 0, (int)num);	
		      }
		      // Example: Content-Length 5000 with 4096 bytes received deletes the temp file and
		      // leaves soPath untouched; a length of -1 skips the check and any size is accepted.
		      if(fileSize >= 0 && currentSize != fileSize){
		    	  file.delete();
		    	  outStream.close();
		      }else{
		    	  outStream.close();
		    	  // The new library replaces the old file by deleting it and renaming the temp
		    	  // file; version 0 makes the next check read the version from the new library.
		    	  file = new File(soPath);
		    	  if(file.exists()){
		    		  file.delete();
		    	  }
		    	  File tmpfile = new File(soTmpPath);
		    	  tmpfile.renameTo(file);
		    	  AppPrefs.getInstance().setFuncsVersion(0);
		    	  DebugLogger.logDebug("funcSoManager","downloadNewVersion success:"+inputStream);
		    	  ret = true;
		      }
		} catch (Exception e) {
			DebugLogger.logError("funcSoManager","downloadApkParser exception:"+ e.toString());
			new File(soTmpPath).delete();
			// After any failure the stored version is reset too, so the next check loads the
			// library and reads its version again.
			AppPrefs.getInstance().setFuncsVersion(0);
		} finally {
			try {
				if (outStream != null) outStream.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}
	
	// Reads the so version, asks for a newer one and downloads it in the background
	private void checkUpdate(){
		// Without a network no thread is started, so the version is neither read nor checked here.
		if (!CommonUtils.isNetworkAvailable(SdkBootstrap.app))
			return;
		if(updateThread == null){
			updateThread = new Thread(new Runnable() {
	  		  @Override
	  		  public void run() {
	  			  int ver = AppPrefs.getInstance().getFuncsVersion();
	  			  DebugLogger.logDebug("funcSoManager", "funcso version from sp="+ver);
	  			// For version 0 or less, loadSo must succeed before ParserJni.getVersion can
	  			// answer; the result is stored so later checks skip this step.
	  			if(ver<=0){
	  				loadSo();
	  				ver = ParserJni.getVersion();
	  				DebugLogger.logDebug("funcSoManager", "so version from engine="+ver);
	  				AppPrefs.getInstance().setFuncsVersion(ver);
		  		}
	  			DebugLogger.logDebug("funcSoManager", "get UpdateVersion start name="+"funcso"+"  ver="+ver+"  needkill=");
	  			// The current version goes to HostConfigurator as a string; a null result or an
	  			// empty url means no update.
	  			HostConfigurator.UpdateInfo info = HostConfigurator.getFuncSoUpdateInfo(String.valueOf(ver));
	  			if(info!=null){
		  			DebugLogger.logDebug("funcSoManager", "get UpdateVersion url = "+info.url +"  versioncode="+info.versionCode);
		  			if((info.url != null) && !info.url.equals("")){
		  				downloadSo(info);
		  			}
	  			}
	  		  }
	  	  });
			
		}
		// checkUpdate is private and called only from the constructor, so each instance starts its
		// own thread once.
		updateThread.start();
	}
	
    public static void loadSo(){
    	DebugLogger.logDebug("funcSoManager","load so<---");
    	// soLoaded makes repeated calls return at once; only release resets it.
    	if (soLoaded) {
    		DebugLogger.logDebug("funcSoManager","load so--->already loaded");
    		return;
    	}
    	try{
    		System.load(soPath);
    		soLoaded = true;
    	}catch(Exception e){
			// Any other exception takes the same recovery path as the linking error below.
			DebugLogger.logError("funcSoManager","load so fail! " + e.toString());
			new File(soPath).delete();
			copyAssetSo(SdkBootstrap.app);
			System.load(soPath);
    		soLoaded = true;
		}catch(UnsatisfiedLinkError e1){
			// When the file cannot be linked it is deleted, copied again from assets and loaded a
			// second time; an error from that second load leaves the method and soLoaded stays
			// false.
			DebugLogger.logError("funcSoManager","load so UnsatisfiedLinkError!");
			new File(soPath).delete();
			copyAssetSo(SdkBootstrap.app);
			System.load(soPath);
    		soLoaded = true;
		}
    	DebugLogger.logDebug("funcSoManager","load so--->");
    }
}

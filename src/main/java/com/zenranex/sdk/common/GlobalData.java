package com.zenranex.sdk.common;

/**
 * The settings of assets/ljconfig.properties, loaded by LJStartInit.
 */
public class GlobalData {
	private static final GlobalData instance = new GlobalData();
	private boolean isDebug = false;
	private String URL = null;

	public static GlobalData getInstance() {
		return instance;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * The account server's base URL, ending with "/"; null until LJStartInit has read the config.
	 */
	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}
}

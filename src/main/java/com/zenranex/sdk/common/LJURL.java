/*
 * Relative paths of the account server's endpoints; BaseRequestTask.groupAccountUrl appends one to
 * GlobalData's base URL, which ends with "/", and adds the request's JSON as the "data" query
 * parameter.
 */
package com.zenranex.sdk.common;

/**
 * The account server's paths, relative to GlobalData's URL.
 */
public class LJURL {
	public static final String Init = "sdk/init";
	public static final String NoRegisterLogin = "sdk/noregisterlogin";
	public static final String Logout = "sdk/logout";
	public static final String GetOrder = "sdk/order";
	public static final String UpdateUserInfo = "sdk/userinfo";
	public static final String CheckUpdate = "sdk/update";
	public static final String AppWebSite = "sdk/appwebsite";
	public static final String BindMobile = "sdk/bindmobile";
	public static final String VerifyIDCard = "sdk/verifyidcard";
}

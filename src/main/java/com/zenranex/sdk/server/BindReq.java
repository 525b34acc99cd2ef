package com.zenranex.sdk.server;

public class BindReq {
	public String token;
	public String MobileNo;
	/** the verify code the user received */
	public String randomnum;
	public String password;
}

/*
 * An ID card verification request: session token, card number and name.
 */
package com.zenranex.sdk.server;

public class VerifyIdCardReq {
	public String token;
	public String idcardnum;
	public String idcardname;
}

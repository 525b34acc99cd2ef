/*
 * Carries the device info JSON that InitRequestTask reads from params[0].
 */
package com.zenranex.sdk.server;

public class InitReq {
	public String phoneInfo;
}

package com.zenranex.sdk.common;

/**
 * The SDK's init state: 0 not initialized, 1 initialized, 2 init refused.
 */
public class LJState {
	private static final LJState instance = new LJState();
	private int state = 0;

	public static LJState getInstance() {
		return instance;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

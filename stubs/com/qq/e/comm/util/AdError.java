// Stand-in for the ad SDK's AdError: the code and message of a failed ad request.
package com.qq.e.comm.util;

public class AdError {
	private final int mCode;
	private final String mMsg;

	public AdError(int code, String msg) {
		mCode = code;
		mMsg = msg;
	}

	public int getErrorCode() {
		return mCode;
	}

	public String getErrorMsg() {
		return mMsg;
	}
}

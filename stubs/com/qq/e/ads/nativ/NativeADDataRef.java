// Stand-in for the ad SDK's NativeADDataRef: one ad read from the ad file, which logs the
// exposures of a view on screen and the clicks it records.
package com.qq.e.ads.nativ;

import android.util.Log;
import android.view.View;

import java.util.Properties;

public class NativeADDataRef {
	private final Properties mAds;
	private final String mKey;
	private final NativeAD.NativeAdListener mListener;
	private int mStatus;

	NativeADDataRef(Properties ads, String key, NativeAD.NativeAdListener listener) {
		mAds = ads;
		mKey = key;
		mListener = listener;
		mStatus = Integer.parseInt(field("status", "0"));
	}

	private String field(String name, String unset) {
		return mAds.getProperty(mKey + name, unset);
	}

	public String getTitle() {
		return field("title", "");
	}

	public String getDesc() {
		return field("desc", "");
	}

	public String getIconUrl() {
		return field("icon", "");
	}

	public String getImgUrl() {
		return field("img", "");
	}

	public boolean isAPP() {
		return Boolean.parseBoolean(field("app", "false"));
	}

	public int getAPPStatus() {
		return mStatus;
	}

	public int getProgress() {
		return Integer.parseInt(field("progress", "0"));
	}

	public void onExposured(View view) {
		if (view != null && view.isShown())
			Log.i("NativeADDataRef", "exposure " + mKey + getTitle());
	}

	/** A click on an app ad that is not yet downloaded starts its download. */
	public void onClicked(View view) {
		Log.i("NativeADDataRef", "click " + mKey + getTitle());
		if (isAPP() && (mStatus == 0 || mStatus == 16)) {
			mStatus = 4;
			mListener.onADStatusChanged(this);
		}
	}
}

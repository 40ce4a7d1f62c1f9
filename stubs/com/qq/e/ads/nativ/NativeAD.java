// Stand-in for the ad SDK's NativeAD: serves the ads of one position from the local UTF-8
// properties file named by the system property gdt.ads, keys <posId>.<n>.<field> with n = 1, 2, ...;
// an ad is counted where its title is set.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class NativeAD {

	public interface NativeAdListener {
		void onADLoaded(List<NativeADDataRef> dataList);
		void onNoAD(AdError error);
		void onADStatusChanged(NativeADDataRef adData);
		void onADError(NativeADDataRef adData, AdError error);
	}

	private final String mPosId;
	private final NativeAdListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mNext = 0;

	public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
		mPosId = posId;
		mListener = listener;
	}

	/** Answers later on the main thread with the next count ads of the position, in turn. */
	public void loadAD(final int count) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				deliver(count);
			}
		});
	}

	private void deliver(int count) {
		String path = System.getProperty("gdt.ads");
		if (path == null) {
			mListener.onNoAD(new AdError(1, "the system property gdt.ads names no ad file"));
			return;
		}
		Properties ads = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			ads.load(reader);
		} catch (IOException e) {
			mListener.onNoAD(new AdError(2, "cannot read the ad file " + path));
			return;
		}
		int total = 0;
		while (ads.getProperty(mPosId + "." + (total + 1) + ".title") != null) {
			total++;
		}
		if (total == 0) {
			mListener.onNoAD(new AdError(3, "no ad for position " + mPosId + " in " + path));
			return;
		}
		List<NativeADDataRef> dataList = new ArrayList<NativeADDataRef>();
		for (int i = 0; i < count; i++) {
			dataList.add(new NativeADDataRef(ads, mPosId + "." + (mNext % total + 1) + ".", mListener));
			mNext++;
		}
		mListener.onADLoaded(dataList);
	}
}

/*
 * Builds the example screen in onCreate. A RelativeLayout container holds a NativeBannerView that
 * also gets the banner's width and height parameters, and a NativeDialogView is created beside it.
 * Both start loading at once, and each listener shows its ad from onADLoaded. The dialog is kept
 * in a field so that ExampleApp can check whether it is showing and draw its window after the run.
 */
package com.norneVio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norneVio.ADParam;
import com.norneVio.GDTnativeAD.NativeBannerView;
import com.norneVio.GDTnativeAD.NativeDialogView;

/**
 * An app's screen: a banner on top, and a dialog ad shown once it is ready. Every listener call is
 * logged under TAG.
 */
public class ExampleActivity extends Activity {
	/**
	 * ExampleApp reads the log lines under this tag and stops once two of them contain onADPresent
	 * or onADError, so the messages below must keep those words.
	 */
	static final String TAG = "Example";
	static final String APP_ID = "1100000001";
	/**
	 * Package-private so that ExampleApp can reach the dialog after the run.
	 */
	NativeDialogView dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout container = new RelativeLayout(this);
		setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ADParam param = new ADParam();
		// A 720 by 128 size is wider than 1.3 to 1, which by the banner tests gives the horizontal
		// layout.
		param.setValue("width", "720");
		param.setValue("height", "128");
		NativeBannerView banner = new NativeBannerView(this, APP_ID, "banner", param, container);
		container.addView(banner);
		banner.loadInProcess(new NativeBannerView.BannerADListener() {

			@Override
			public void onADLoaded(NativeBannerView view) {
				Log.i(TAG, "banner onADLoaded");
				view.showAD();
			}

			@Override
			public void onADError(NativeBannerView view, int errorCode, String msg) {
				Log.i(TAG, "banner onADError " + errorCode + " " + msg);
			}

			@Override
			public void onADPresent(NativeBannerView view) {
				Log.i(TAG, "banner onADPresent");
			}

			@Override
			public void onADClicked(NativeBannerView view) {
				Log.i(TAG, "banner onADClicked");
			}

			@Override
			public void onADClosed(NativeBannerView view) {
				Log.i(TAG, "banner onADClosed");
			}
		});

		dialog = new NativeDialogView(this, APP_ID, "dialog");
		dialog.loadInProcess(new NativeDialogView.DialogADListener() {

			@Override
			public void onADLoaded(NativeDialogView dialog) {
				Log.i(TAG, "dialog onADLoaded");
				dialog.showAD();
			}

			@Override
			public void onADError(NativeDialogView dialog, int errorCode, String msg) {
				Log.i(TAG, "dialog onADError " + errorCode + " " + msg);
			}

			@Override
			public void onADPresent(NativeDialogView dialog) {
				Log.i(TAG, "dialog onADPresent");
			}

			@Override
			public void onADClicked(NativeDialogView dialog) {
				Log.i(TAG, "dialog onADClicked");
			}

			@Override
			public void onADClosed(NativeDialogView dialog) {
				Log.i(TAG, "dialog onADClosed");
			}
		});
	}
}

package com.norneVio.GDTnativeAD;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a picture off the main thread and hands it to the listener on the main thread. A
 * failed download, or data that does not decode, is only logged.
 */
public class NormalLoadPictrue {
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface PicLoadListener {
		void onLoaded(Bitmap bitmap);
	}

	public void getPicture(final String url, final PicLoadListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null)
					return;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	private Bitmap download(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap == null)
				Log.e(NormalLoadPictrue.class.getName(), "not a picture: " + url);
			return bitmap;
		} catch (IOException e) {
			Log.e(NormalLoadPictrue.class.getName(), "download failed: " + url, e);
			return null;
		}
	}
}

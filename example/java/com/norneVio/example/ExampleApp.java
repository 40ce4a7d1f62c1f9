package com.norneVio.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.androidquery.callback.BitmapAjaxCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example under Robolectric: serves example/ on 127.0.0.1:8639, starts ExampleActivity
 * with the ad file gdt.ads (example/ads.properties unless given), runs until both ads are presented
 * or have failed, then prints the listener calls and writes PNGs of the windows into target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		if (System.getProperty("gdt.ads") == null)
			System.setProperty("gdt.ads", "example/ads.properties");
		HttpServer server = PictureServer.start(8639, new File("example"));
		// Robolectric's native graphics crash when AQuery decodes its cache files off the main
		// thread; delayed writes make it decode the downloaded bytes instead.
		BitmapAjaxCallback.setDelayWrite(true);
		ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		runLooper(20 * 1000, () -> finished() == 2);
		runLooper(2 * 1000, () -> false); // the dialog's pictures download once it shows
		server.stop(0);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG))
			System.out.println(item.msg);
		System.out.println("activity window: " + snapshot(activity.getWindow().getDecorView(), "activity"));
		if (activity.dialog.isShowing())
			System.out.println("dialog window: " + snapshot(activity.dialog.getWindow().getDecorView(), "dialog"));
	}

	/** Runs the main looper, and lets downloads go on, until done holds or millis have passed. */
	public static boolean runLooper(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() >= end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return true;
	}

	private static int finished() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG))
			if (item.msg.contains("onADPresent") || item.msg.contains("onADError"))
				count++;
		return count;
	}

	private static String snapshot(View view, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", "example-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}
}

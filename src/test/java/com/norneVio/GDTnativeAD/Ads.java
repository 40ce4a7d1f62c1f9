package com.norneVio.GDTnativeAD;

import com.androidquery.callback.BitmapAjaxCallback;
import com.norneVio.example.ExampleApp;
import com.norneVio.example.PictureServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;

/** The tests' ad host: the example's pictures served on 127.0.0.1 and an ad file each test writes. */
class Ads {
	static HttpServer server;
	static int writes;

	/**
	 * Writes the ad file, {host} standing for the picture server, and points gdt.ads at it. Each
	 * write gives new URLs: AQuery waits on an unfinished fetch of the same URL.
	 */
	static void write(String... lines) throws IOException {
		if (server == null)
			server = PictureServer.start(0, new File("example"));
		// Robolectric's native graphics crash when AQuery decodes its cache files off the main
		// thread; delayed writes make it decode the downloaded bytes instead.
		BitmapAjaxCallback.setDelayWrite(true);
		writes++;
		File file = File.createTempFile("ads", ".properties");
		file.deleteOnExit();
		String text = String.join("\n", lines).replace("{host}", host());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		System.setProperty("gdt.ads", file.getPath());
	}

	static String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + writes;
	}

	/** Runs the main looper, and lets downloads go on, until done holds. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", ExampleApp.runLooper(10 * 1000, done));
	}

	/** A listener that reports each call by name, with an error's code and message. */
	static <T> T listener(Class<T> type, final Consumer<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					calls.accept(method.getName() + (args.length == 3 ? " " + args[1] + " " + args[2] : ""));
					return null;
				}));
	}

	/** How many of the SDK's records start with what, such as "click". */
	static long sdk(String what) {
		return ShadowLog.getLogsForTag("NativeADDataRef").stream().filter(item -> item.msg.startsWith(what)).count();
	}
}

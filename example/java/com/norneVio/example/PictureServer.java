/*
 * Starts a JDK HttpServer on the loopback address with one handler. It maps every path to a file
 * of the folder by its last segment and sends that file whole, or a bodiless 404.
 */
package com.norneVio.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of one folder over http on 127.0.0.1, as the ads' picture host. A URL's last
 * part names the file.
 */
public class PictureServer {

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Only the last segment counts, so /2/icon.png and /icon.png both give icon.png;
				// this lets Ads put a counter in front of each URL to make it new.
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}

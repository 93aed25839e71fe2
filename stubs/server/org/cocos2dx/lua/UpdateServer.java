package org.cocos2dx.lua;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game's update server: serves the files of one folder over HTTP on 127.0.0.1
 * at a free port. "{server}" in a served file becomes this server's address, so that the server
 * list and version files point back at it. "Range: bytes=N-" is answered with 206 and the rest of
 * the file.
 */
public class UpdateServer {
	public final String m_url;
	private final HttpServer m_server;

	public UpdateServer(final File folder) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort();
		m_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)
						.replace("{server}", m_url).getBytes(StandardCharsets.ISO_8859_1);
				String range = exchange.getRequestHeaders().getFirst("Range");
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
				if (range != null) {
					exchange.getResponseHeaders().set("Content-Range",
							"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				}
				exchange.sendResponseHeaders(range == null ? 200 : 206, data.length == from ? -1 : data.length - from);
				exchange.getResponseBody().write(data, from, data.length - from);
				exchange.close();
			}
		});
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}
}

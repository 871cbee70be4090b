/*
 * Stand-in for the content server at toppernotes.example, which can't be had here. It serves the
 * files of one folder by the request path /data/<name>, with their Content-Length, and answers 404
 * for a name it does not have. The app's URLs stay as they are: start() points the JVM's standard
 * http.proxyHost and http.proxyPort at this server on 127.0.0.1.
 */
package example.toppernotes;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ContentServer {
	/** The path of every request, in the order they came. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	private ContentServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/data/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			String name = path.substring("/data/".length());
			File file = new File(folder, name);
			boolean found = !name.isEmpty() && !name.contains("/") && file.isFile();
			System.out.println("content server: " + exchange.getRequestMethod() + " " + path + " -> "
					+ (found ? 200 : 404));
			if (found) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves folder and sends the JVM's plain-http requests here. */
	public static ContentServer start(File folder) throws IOException {
		ContentServer contentServer = new ContentServer(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(contentServer.server.getAddress().getPort()));
		return contentServer;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}

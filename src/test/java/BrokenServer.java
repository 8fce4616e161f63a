import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/** A local web server, not yet started, whose every file breaks off after its first bytes as a lost connection does. */
class BrokenServer {
	static HttpServer create() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("first half".getBytes("UTF-8"));
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		return server;
	}
}

/*
 * Base of the loopback HTTP stand-ins (analytics back end, NanoCDN): servers on loopback addresses
 * that keep every request they receive, for a run to print or a test to wait for.
 */
package tv.zenmetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public abstract class LoopbackHttp {

	/** One request as received: method, port, path, raw query, user agent and body. */
	public static final class Request {
		public final String method, path, query, userAgent, body;
		public final int port;

		Request(String method, int port, String path, String query, String userAgent, String body) {
			this.method = method;
			this.port = port;
			this.path = path;
			this.query = query == null ? "" : query;
			this.userAgent = userAgent;
			this.body = body;
		}

		public String param(String name) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
			return null;
		}

		/** The query's parameters, in order, less those that start with any of these prefixes. */
		public String queryWithout(String... prefixes) {
			StringBuilder kept = new StringBuilder();
			for (String pair : query.split("&")) {
				if (!pair.isEmpty() && Arrays.stream(prefixes).noneMatch(pair::startsWith)) {
					kept.append(kept.length() == 0 ? "" : "&").append(pair);
				}
			}
			return kept.toString();
		}

		@Override
		public String toString() {
			return method + " :" + port + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
		}
	}

	private final List<Request> received = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();

	/** Starts listening on host:port (0 for any free port) and returns the port. */
	protected int listen(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.createContext("/", this::handle);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	/**
	 * The answer to a request: null for 503 (unavailable), a URL for a 200 redirect (in Location and
	 * as the body's first line), any other text for a 200 with that body.
	 */
	protected abstract String answer(Request request);

	public synchronized List<Request> received() {
		return new ArrayList<>(received);
	}

	/** Waits up to timeoutMs for a request that matches, and returns it (null if none came). */
	public synchronized Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (Request request : received) {
				if (match.test(request)) {
					return request;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), exchange.getLocalAddress().getPort(),
				exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
				exchange.getRequestHeaders().getFirst("User-Agent"), body);
		String answer = answer(request);
		synchronized (this) {
			received.add(request);
			notifyAll();
		}
		if (answer != null && answer.startsWith("http")) {
			exchange.getResponseHeaders().set("Location", answer);
			answer += "\n";
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 503 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

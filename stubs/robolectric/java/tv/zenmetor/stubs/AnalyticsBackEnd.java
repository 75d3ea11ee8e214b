/*
 * Stand-in for the analytics back end (redirector and metrics receiver) that the analytics library
 * talks to: a small HTTP server on loopback that answers its requests for real and keeps what it
 * received. A GET with bk-ml=1 is a redirect request: it opens a session and answers 200 with the
 * content's URL for that session in Location (the session id between encoded brackets in the path,
 * bk-teardown telling whether to use keepalives and teardown), through the NanoCDN when the
 * request names one (nanocdnhost). POST .../fservices/metricsReceiver takes metrics as JSON;
 * GET .../keepalive and .../teardown/<code> take them as ?metrics=; any other GET (an ad callback)
 * gets an empty 200.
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
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class AnalyticsBackEnd {

	/** One request as received: method, path, raw query, user agent and body. */
	public static final class Request {
		public final String method, path, query, userAgent, body;

		Request(String method, String path, String query, String userAgent, String body) {
			this.method = method;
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

		@Override
		public String toString() {
			return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
		}
	}

	/** Whether the sessions it opens ask the player for keepalives and a teardown. */
	public volatile boolean teardown;

	private final HttpServer server;
	private final List<Request> received = new ArrayList<>();
	private final List<String> sessions = new ArrayList<>();

	public AnalyticsBackEnd() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address the library is given at init, e.g. http://127.0.0.1:41234/ */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized List<Request> received() {
		return new ArrayList<>(received);
	}

	/** Ids of the sessions it opened, oldest first. */
	public synchronized List<String> sessions() {
		return new ArrayList<>(sessions);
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
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
				exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("User-Agent"), body);
		String location = null;
		if ("GET".equals(request.method) && "1".equals(request.param("bk-ml"))) {
			location = redirect(request);
		}
		synchronized (this) {
			received.add(request);
			notifyAll();
		}
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		byte[] answer = location == null ? new byte[0] : (location + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Opens a session for the requested content and makes its URL, keeping the content's own parameters. */
	private String redirect(Request request) {
		String session = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			sessions.add(session);
		}
		StringBuilder query = new StringBuilder();
		for (String pair : request.query.split("&")) {
			if (!pair.startsWith("response=") && !pair.startsWith("bk-") && !pair.startsWith("nanocdnhost=")) {
				query.append(pair).append('&');
			}
		}
		String nanoCDN = request.param("nanocdnhost");
		String base = nanoCDN != null ? "http://" + nanoCDN + ":18080" : address().substring(0, address().length() - 1);
		if (nanoCDN != null) {
			query.append("us=").append(address(), 7, address().length() - 1).append('&');
		}
		return base + "/%5B" + session + "%5D" + request.path + "?" + query + "bk-teardown=" + (teardown ? 1 : 0);
	}
}

/*
 * Stand-in for the analytics back end (redirector and metrics receiver) that the analytics library
 * talks to: a small HTTP server on loopback that answers its requests for real and keeps what it
 * received. A GET with bk-ml=1 is a redirect request: it opens a session and answers 200 with the
 * content's URL for that session in Location (the session id between encoded brackets in the path,
 * bk-teardown telling whether to use keepalives and teardown), through the NanoCDN's streaming port
 * when the request names one (nanocdnhost). POST .../fservices/metricsReceiver takes metrics as
 * JSON; GET .../keepalive and .../teardown/<code> take them as ?metrics=; any other GET (an ad
 * callback) gets an empty 200.
 */
package tv.zenmetor.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AnalyticsBackEnd extends LoopbackHttp {

	/** Whether the sessions it opens ask the player for keepalives and a teardown. */
	public volatile boolean teardown;

	private final int port;
	private final List<String> sessions = new ArrayList<>();

	public AnalyticsBackEnd() throws IOException {
		port = listen("127.0.0.1", 0);
	}

	/** The address the library is given at init, e.g. http://127.0.0.1:41234/ */
	public String address() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** Ids of the sessions it opened, oldest first. */
	public synchronized List<String> sessions() {
		return new ArrayList<>(sessions);
	}

	@Override
	protected String answer(Request request) {
		return "GET".equals(request.method) && "1".equals(request.param("bk-ml")) ? redirect(request) : "";
	}

	/** Opens a session for the requested content and makes its URL, keeping the content's own parameters. */
	private String redirect(Request request) {
		String session = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			sessions.add(session);
		}
		String kept = request.queryWithout("response=", "bk-", "nanocdnhost=");
		StringBuilder query = new StringBuilder(kept.isEmpty() ? "" : kept + "&");
		String nanoCDN = request.param("nanocdnhost");
		if (nanoCDN != null) {
			query.append("us=127.0.0.1:").append(port).append('&');
		}
		String base = nanoCDN != null ? "http://" + nanoCDN + ":" + NanoCDN.STREAMING_PORT : "http://127.0.0.1:" + port;
		return base + "/%5B" + session + "%5D" + request.path + "?" + query + "bk-teardown=" + (teardown ? 1 : 0);
	}
}

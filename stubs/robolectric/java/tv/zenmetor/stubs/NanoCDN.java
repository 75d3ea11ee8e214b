/*
 * Stand-in for a NanoCDN (a local streaming cache), a small HTTP server on one loopback address and
 * the ports the analytics library fixes: GET :18081/nanocdnstatus.xml reports the sessions it serves
 * against its limit and its access token; GET :8000<content path>?response=200&bk-ml=1&us=<origin>
 * opens a session and answers 200 with the content served through it (its streaming port 18080,
 * us= the origin) in Location, or 503 when its sessions are at the limit. On :18080 it streams: each
 * request is fetched from the origin its us= names (same path and method, the other parameters and
 * the body kept), or from the origin last named when it has no us= (keepalives and teardowns go
 * without their content's query), and the origin's answer is returned (503 when it fails).
 */
package tv.zenmetor.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NanoCDN extends LoopbackHttp {

	public static final int STATUS_PORT = 18081;
	public static final int REDIRECT_PORT = 8000;
	public static final int STREAMING_PORT = 18080;

	private final String host;
	private final int limit;
	private final String customer, account, site;
	private int sessions;
	private String origin;

	public NanoCDN(String host, int limit, String customer, String account, String site) throws IOException {
		this.host = host;
		this.limit = limit;
		this.customer = customer;
		this.account = account;
		this.site = site;
		listen(host, STATUS_PORT);
		listen(host, REDIRECT_PORT);
		listen(host, STREAMING_PORT);
	}

	@Override
	protected synchronized String answer(Request request) {
		if (request.port == STATUS_PORT) {
			return request.path.equals("/nanocdnstatus.xml") ? "<nanocdn><sessions number=\"" + sessions + "\" limit=\""
					+ limit + "\"/><access-token c=\"" + customer + "\" a=\"" + account + "\" s=\"" + site + "\"/></nanocdn>" : null;
		}
		if (request.port == STREAMING_PORT) {
			return stream(request);
		}
		if (request.param("us") == null || sessions >= limit) {
			return null;
		}
		sessions++;
		origin = request.param("us");
		return "http://" + host + ":" + STREAMING_PORT + request.path + "?" + request.queryWithout("response=", "bk-", "ssu=");
	}

	/** Fetches the request from its origin and returns the origin's answer, null when that fails. */
	private String stream(Request request) {
		origin = request.param("us") != null ? request.param("us") : origin;
		String query = request.queryWithout("us=");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + origin + request.path
					+ (query.isEmpty() ? "" : "?" + query)).openConnection();
			connection.setRequestMethod(request.method);
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (request.userAgent != null) {
				connection.setRequestProperty("User-Agent", request.userAgent);
			}
			if (!request.body.isEmpty()) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(request.body.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			String location = connection.getHeaderField("Location");
			return location != null ? location : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}

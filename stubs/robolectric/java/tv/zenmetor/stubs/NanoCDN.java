/*
 * Stand-in for a NanoCDN (a local streaming cache), a small HTTP server on one loopback address and
 * the ports the analytics library fixes: GET :18081/nanocdnstatus.xml reports the sessions it serves
 * against its limit and its access token; GET :8000<content path>?response=200&bk-ml=1&us=<origin>
 * opens a session and answers 200 with the content served through it (its streaming port 18080,
 * us= the origin) in Location, or 503 when its sessions are at the limit.
 */
package tv.zenmetor.stubs;

import java.io.IOException;

public class NanoCDN extends LoopbackHttp {

	public static final int STATUS_PORT = 18081;
	public static final int REDIRECT_PORT = 8000;
	public static final int STREAMING_PORT = 18080;

	private final String host;
	private final int limit;
	private final String customer, account, site;
	private int sessions;

	public NanoCDN(String host, int limit, String customer, String account, String site) throws IOException {
		this.host = host;
		this.limit = limit;
		this.customer = customer;
		this.account = account;
		this.site = site;
		listen(host, STATUS_PORT);
		listen(host, REDIRECT_PORT);
	}

	@Override
	protected synchronized String answer(Request request) {
		if (request.port == STATUS_PORT) {
			return request.path.equals("/nanocdnstatus.xml") ? "<nanocdn><sessions number=\"" + sessions + "\" limit=\""
					+ limit + "\"/><access-token c=\"" + customer + "\" a=\"" + account + "\" s=\"" + site + "\"/></nanocdn>" : null;
		}
		if (request.param("us") == null || sessions >= limit) {
			return null;
		}
		sessions++;
		StringBuilder query = new StringBuilder();
		for (String pair : request.query.split("&")) {
			if (!pair.startsWith("response=") && !pair.startsWith("bk-") && !pair.startsWith("ssu=")) {
				query.append(query.length() == 0 ? "" : "&").append(pair);
			}
		}
		return "http://" + host + ":" + STREAMING_PORT + request.path + "?" + query;
	}
}

/*
 * Stand-in for the multipath (diversity) engine, a native library the analytics library drives
 * through this class. Plain: startLib opens a listening port on loopback, where the engine would
 * take the player's requests, and returns it; stopLib closes it. It keeps no statistics.
 */
package tv.zenmetor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class Diversity {

	private ServerSocket socket;
	private int nbConnection;
	private int logLevel;

	public String getVersion() {
		return "multipath stand-in";
	}

	public void setNbConnection(int nbConnection) {
		this.nbConnection = nbConnection;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	/** Returns the engine's local port, or -1 (no valid port) when none can be opened. */
	public int startLib(String options) {
		try {
			socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			return socket.getLocalPort();
		} catch (IOException e) {
			return -1;
		}
	}

	public void stopLib() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		socket = null;
	}

	public String getStats(String cdn, int type) {
		return "";
	}

	public String getJobStats(String cdn, int id) {
		return "";
	}
}

package com.raltario.common;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): one request over UDP to port 123 gives the server's time and
 * the elapsedRealtime() at which it was valid.
 */
public class SntpClient {

	private static final String TAG = "SntpClient";
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	// Seconds between 1900 (NTP's epoch) and 1970 (Java's epoch).
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long mNtpTime;
	private long mNtpTimeReference;

	/**
	 * Asks the host for the time; returns false when no valid answer came within timeoutMs.
	 */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Bounds the receive; a lost answer ends in SocketTimeoutException, caught below,
			// which returns false.
			socket.setSoTimeout(timeoutMs);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			// Mode in the low 3 bits and version in bits 3 to 5: 3 | (3 << 3) = 27 (0x1B).
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
			long requestTime = System.currentTimeMillis();
			// elapsedRealtime() is monotonic, unlike currentTimeMillis(), so a clock change during
			// the request cannot skew the round trip.
			long requestTicks = SystemClock.elapsedRealtime();
			// The server echoes this transmit time back as the originate time.
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			// The response overwrites the request in the same 48-byte buffer.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			// Only server (4) or broadcast (5) answers are accepted.
			int mode = buffer[0] & 0x7;
			if (mode != 4 && mode != 5) {
				IFSLog.w(TAG, "untrusted mode " + mode + " from " + host);
				return false;
			}
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Clock offset: ((receive - originate) + (transmit - response)) / 2
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			// The corrected time at responseTicks; the time now is mNtpTime + elapsedRealtime() -
			// mNtpTimeReference.
			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
		} catch (Exception e) {
			IFSLog.w(TAG, "request time failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/** The time from the last successful request, in ms since 1970. */
	public long getNtpTime() {
		return mNtpTime;
	}

	/** The elapsedRealtime() at which getNtpTime() was valid. */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private long read32(byte[] buffer, int offset) {
		// The first byte is widened to long before the shift so values at or above 0x80000000 stay
		// positive.
		return ((long) (buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
				| ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}

	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction counts 1/2^32 s: 0x80000000 is 500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		// E.g. 250 ms gives 0x40000000.
		long fraction = milliseconds * 0x100000000L / 1000L;
		// Big-endian: the least significant byte goes last, at offset + 3.
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) (seconds & 0xFF);
			seconds >>= 8;
			buffer[offset + 4 + i] = (byte) (fraction & 0xFF);
			fraction >>= 8;
		}
	}
}

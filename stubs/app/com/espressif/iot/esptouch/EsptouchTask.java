/*
 * Stand-in for Espressif's ESPTouch (smartconfig) library. Instead of the smartconfig broadcast
 * encoding, this replacement sends the Wi-Fi credentials in ONE UDP datagram to the device
 * address in the system property "esptouch.device" (host:port, 127.0.0.1:18266 when unset) and
 * waits up to 5 s for any answer datagram.
 *
 * Datagram format (UTF-8 text, fields separated by '\n', a null field is sent empty):
 *   ssid\nbssid\npassword\nhidden
 * where hidden is "true" or "false".
 */
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

public class EsptouchTask implements IEsptouchTask {

	private static final String TAG = "EsptouchTask";
	private static final String DEFAULT_DEVICE = "127.0.0.1:18266";
	private static final int TIMEOUT_MS = 5000;

	private final String apSsid;
	private final String apBssid;
	private final String apPassword;
	private final boolean isSsidHidden;

	private DatagramSocket socket;
	private boolean interrupted = false;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
		this.apSsid = apSsid;
		this.apBssid = apBssid;
		this.apPassword = apPassword;
		this.isSsidHidden = isSsidHidden;
	}

	@Override
	public IEsptouchResult executeForResult() {
		DatagramSocket s;
		synchronized (this) {
			if (interrupted) {
				return new EsptouchResult(false, true);
			}
			try {
				s = new DatagramSocket();
			} catch (IOException e) {
				Log.e(TAG, "open socket failed", e);
				return new EsptouchResult(false, false);
			}
			socket = s;
		}
		try {
			byte[] payload = buildPayload().getBytes(Charset.forName("UTF-8"));
			s.send(new DatagramPacket(payload, payload.length, getDeviceAddress()));
			s.setSoTimeout(TIMEOUT_MS);
			byte[] buf = new byte[256];
			s.receive(new DatagramPacket(buf, buf.length));
			return new EsptouchResult(true, false);
		} catch (SocketTimeoutException e) {
			return new EsptouchResult(false, false);
		} catch (IOException e) {
			// interrupt() closes the socket, which ends the wait here
			synchronized (this) {
				if (interrupted) {
					return new EsptouchResult(false, true);
				}
			}
			Log.e(TAG, "esptouch failed", e);
			return new EsptouchResult(false, false);
		} finally {
			s.close();
		}
	}

	@Override
	public synchronized void interrupt() {
		interrupted = true;
		if (socket != null) {
			socket.close();
		}
	}

	private String buildPayload() {
		return nonNull(apSsid) + "\n" + nonNull(apBssid) + "\n" + nonNull(apPassword) + "\n" + isSsidHidden;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static InetSocketAddress getDeviceAddress() {
		String device = System.getProperty("esptouch.device", DEFAULT_DEVICE);
		int colon = device.lastIndexOf(':');
		return new InetSocketAddress(device.substring(0, colon), Integer.parseInt(device.substring(colon + 1)));
	}

	private static class EsptouchResult implements IEsptouchResult {
		private final boolean suc;
		private final boolean cancelled;

		EsptouchResult(boolean suc, boolean cancelled) {
			this.suc = suc;
			this.cancelled = cancelled;
		}

		@Override
		public boolean isSuc() {
			return suc;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	}
}

/*
 * Finds devices on the local network with SSDP. A background thread repeatedly multicasts an
 * M-SEARCH for one device type, takes the LOCATION header of a reply, downloads that description
 * over HTTP and parses it into a UPNPDevice. Each device that is new within a session goes to a
 * weakly held listener. start() and stop() toggle the outer running flag and replace or shut down
 * the thread, while refresh() interrupts it.
 */
package com.solnenix.jalvazo.upnp;

import util.Logger;

import android.util.Xml;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;

import org.xml.sax.SAXException;

/**
 * Implement the discovery protocol.
 */
public final class SsdpDiscovery {

	private final HttpRequestFactory transport;
	/**
	 * Weak, so the listener can be collected; a cleared reference ends the thread's loop at the
	 * next new device.
	 */
	private final WeakReference listener;
	private DiscoveryThread discoveryThread;
	private boolean running;

	/**
	 * Create a discovery instance.
	 *
	 * @param transport http request factory
	 */
	public SsdpDiscovery(HttpRequestFactory transport, DeviceListener listener) {
		this.transport = transport;
		this.listener = new WeakReference<>(listener);
	}

	private void startThread() {
		discoveryThread = new DiscoveryThread();
		discoveryThread.start();
	}

	private void stopThread() {
		if (discoveryThread != null) {
			discoveryThread.shutdown();
			discoveryThread = null;
		}
	}

	/**
	 * Force discovery to restart its loop, or start it if it is not running.
	 */
	public void refresh() {
		if (!running) {
			start();
		} else {
			// Interrupting wakes the thread from its pause between sessions, so the next round of
			// requests starts at once.
			discoveryThread.interrupt();
		}
	}

	/**
	 * Start discovery runnable.
	 */
	public void start() {
		if (!running) {
			running = true;
			// Clears any leftover thread before creating one, so this object owns at most one
			// discovery thread.
			stopThread();
			startThread();
		}
	}

	/**
	 * Stop discovery runnable.
	 */
	public void stop() {
		if (running) {
			running = false;
			stopThread();
		}
	}

	// -------------------------------------------------------------------------------------------

	private final class DiscoveryThread extends Thread {

		/**
		 * A reply longer than 102400 bytes is cut to this size; the buffer is zeroed after every
		 * attempt.
		 */
		private final byte[] receiveBuffer = new byte[102400];
		/**
		 * Devices already reported in this session, compared with UPNPDevice.equals. It is cleared
		 * at each session start, so a device is reported again in the next session.
		 */
		private final HashSet foundDevices = new HashSet();
		private final String threadName = "DiscoveryThread";
		/**
		 * Separate from the outer flag; shutdown() writes it from another thread, hence volatile.
		 */
		private volatile boolean running;
		private byte[] searchRequest;
		private InetAddress multicastAddress;
		/**
		 * Socket of the attempt in progress, closed by shutdown() to end a blocking receive.
		 */
		private volatile MulticastSocket currentSocket;

		DiscoveryThread() {
			setName(threadName);
			try {
				// SSDP search sent to the standard multicast group on port 1900; ST asks only for
				// the JalvaZo device type.
				searchRequest = ("M-SEARCH * HTTP/1.1\r\n" +
				                 "Host: 239.255.255.250:1900\r\n" +
				                 "Man: \"ssdp:discover\"\r\n" +
				                 "Mx: 5\r\n" +
				                 "ST: urn:schemas-upnp-org:device:JalvaZo:1\r\n" +
				                 "\r\n").getBytes(Xml.Encoding.UTF_8.name());
			} catch (UnsupportedEncodingException e) {
				// Falls back to the platform default charset if UTF-8 is reported unsupported.
				searchRequest = ("M-SEARCH * HTTP/1.1\r\n" +
				                 "Host: 239.255.255.250:1900\r\n" +
				                 "Man: \"ssdp:discover\"\r\n" +
				                 "Mx: 5\r\n" +
				                 "ST: urn:schemas-upnp-org:device:JalvaZo:1\r\n" +
				                 "\r\n").getBytes();
			}
		}

		private void parseLocation(String response) throws URISyntaxException {
			// The match is case-sensitive and needs exactly one space after the colon. For
			// "LOCATION: <url>\r\n" the value runs from the end of the key to the line feed, and
			// trim() drops the \r.
			final String key = "LOCATION: ";
			final int keyIndex = response.indexOf(key);
			if (keyIndex == -1) {
				Logger.log(threadName, "\"LOCATION:\" not found in response");
				return;
			}
			final int locationStartIndex = keyIndex + key.length();
			// With no line feed, the value runs to the end of the reply.
			final int locationEndIndex = response.indexOf('\n', locationStartIndex);
			final String locationString = response.substring(locationStartIndex, locationEndIndex == -1
			                                                                     ? response.length()
			                                                                     : locationEndIndex).trim();
			fetchDevice(new URI(locationString));
		}

		private void fetchDevice(URI uri) {
			InputStream is = null;
			HttpResponse response = null;
			try {
				response = transport.buildGetRequest(new GenericUrl(uri)).execute();
				// Replies that arrive after shutdown() are dropped without parsing.
				if (running && response.isSuccessStatusCode()) {
					is = response.getContent();

					final UPNPDevice device = UPNPDevice.parse(is);
					if (foundDevices.add(device)) {
						final DeviceListener l = (DeviceListener) listener.get();
						if (l != null) {
							l.onDeviceFound2(device);
						} else {
							// No one is left to receive results, so the loop ends at its next
							// check.
							running = false;
						}
					}
				}
			} catch (IOException | SAXException e) {
				Logger.logException(threadName, "processResponseLocation()", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignore) {
					}
				}
				if (response != null) {
					try {
						response.disconnect();
					} catch (IOException ignore) {
					}
				}
			}
		}

		private void runDiscovery() {
			MulticastSocket socket = null;
			try {
				if (multicastAddress == null) {
					// The target comes from the jalvazo.ssdp.host system property, which defaults
					// to the SSDP group, and is resolved once per thread.
					multicastAddress = InetAddress.getByName(System.getProperty("jalvazo.ssdp.host", "239.255.255.250"));
				}
				// Each attempt binds local port 8540 and releases it in finally, so the next
				// attempt can bind it again.
				socket = new MulticastSocket(8540);
				currentSocket = socket;
				// The setting may name a plain address of this machine (tests), which has no group.
				if (multicastAddress.isMulticastAddress()) socket.joinGroup(multicastAddress);
				socket.setBroadcast(true);
				socket.send(new DatagramPacket(searchRequest, 0, searchRequest.length, multicastAddress, 1900));
				if (!running) return;
				final DatagramPacket receivedPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				// Blocks with no timeout until a datagram arrives or shutdown() closes the socket.
				socket.receive(receivedPacket);
				if (!running) return;
				// Only the first datagram is handled; others still queued are dropped when the
				// socket closes.
				final String response = new String(receivedPacket.getData(), 0, receivedPacket.getLength(), "UTF-8");
				parseLocation(response);
			} catch (IOException | URISyntaxException e) {
				Logger.logException(threadName, "runDiscovery()", e);
			} finally {
				if (socket != null) {
					socket.close();
				}
				Arrays.fill(receiveBuffer, (byte) 0);
			}
		}

		void shutdown() {
			running = false;
			// running is cleared before the socket closes. When closing makes the blocked receive
			// throw, run() sees the flag and returns instead of starting another attempt.
			interrupt();
			final MulticastSocket s = currentSocket;
			if (s != null) {
				s.close();
			}
		}

		@Override
		public void run() {
			while (running) {
				foundDevices.clear();
				// One session is 8 send-and-receive attempts, followed by a 20000 ms pause.
				for (int i = 0; i < 8; i++) { // the number of requests in one "session".
					if (!running) return;
					runDiscovery();
				}
				if (!running) return;
				try {
					sleep(20000);
				} catch (InterruptedException ignore) {
				}
			}
		}

		@Override
		public synchronized void start() {
			// Set before the thread starts; otherwise run() would see false and exit at once.
			running = true;
			super.start();
		}
	}

	// -------------------------------------------------------------------------------------------

	public interface DeviceListener {

		void onDeviceFound2(UPNPDevice device);
	}
}

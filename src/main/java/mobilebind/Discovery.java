/*
 * Finds receivers on the local networks over UDP. discover sends a fixed probe text to the
 * broadcast address of each given network and gathers JSON replies for 1.5 seconds. answer, run on
 * a receiver's socket, replies to each exact probe with the station's name, id and invite. A reply
 * is kept only if its address normalizes as an invite and its id is neither new to the list nor
 * the asking station's own.
 */
package mobilebind;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finding receivers nearby: a listening receiver answers a UDP probe on the exchange port with its
 * name, id and invite. Probes go only to the networks the device is on.
 */
final class Discovery {
	private static final byte[] PROBE = "archiver-lan-probe".getBytes(StandardCharsets.UTF_8);
	private static final int WAIT = 1500;

	private Discovery() {}

	/** Answers probes until the receiver stops listening and closes [socket]. */
	static void answer(DatagramSocket socket, Station station, String invite) {
		byte[] buffer = new byte[512];
		try (DatagramSocket open = socket) {
			// The 250 ms timeout lets the loop recheck isClosed; once the socket is closed
			// elsewhere, receive throws and the outer catch ends the loop.
			open.setSoTimeout(250);
			while (!open.isClosed()) {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				try {
					open.receive(probe);
				} catch (SocketTimeoutException quiet) {
					continue;
				}
				// Only an exact probe gets a reply; anything else is ignored.
				if (!new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8).equals(new String(PROBE, StandardCharsets.UTF_8))) continue;
				byte[] reply = new JSONObject().put("name", station.name).put("address", invite).put("id", station.id).put("remote", false)
						.toString().getBytes(StandardCharsets.UTF_8);
				// The reply goes to the probe's sender address and port.
				open.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
			}
		} catch (Exception closed) {
			// The receiver stopped listening.
		}
	}

	static String discover(Station station, String prefixes) throws Exception {
		JSONArray found = new JSONArray();
		Set<String> seen = new HashSet<>();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			for (String prefix : prefixes.trim().split("\\s+")) {
				if (prefix.isEmpty()) continue;
				socket.send(new DatagramPacket(PROBE, PROBE.length, new InetSocketAddress(target(prefix), Session.PORT)));
			}
			long until = System.currentTimeMillis() + WAIT;
			byte[] buffer = new byte[2048];
			while (System.currentTimeMillis() < until) {
				// The remaining wait, kept at least 1 ms, because a timeout of 0 would block
				// forever.
				socket.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException done) {
					break;
				}
				try {
					JSONObject device = new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
					String id = device.getString("id");
					// Rejects a reply whose address normalize refuses; the catch below then drops
					// it.
					Invite.normalize(device.getString("address"));
					if (!id.equals(station.id) && seen.add(id)) found.put(device);
				} catch (Exception stranger) {
					// Not an answer from a receiver of this app.
				}
			}
		}
		return found.toString();
	}

	/** The network's broadcast address; on loopback, this machine. */
	private static InetAddress target(String prefix) throws Exception {
		String[] parts = prefix.split("/");
		byte[] address = InetAddress.getByName(parts[0]).getAddress();
		// A loopback network gets the probe at 127.0.0.1.
		if (address[0] == 127) return InetAddress.getByName("127.0.0.1");
		int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : 24;
		int value = ((address[0] & 0xff) << 24) | ((address[1] & 0xff) << 16) | ((address[2] & 0xff) << 8) | (address[3] & 0xff);
		int broadcast = value | (bits >= 32 ? 0 : -1 >>> bits);
		return InetAddress.getByAddress(new byte[] {(byte) (broadcast >>> 24), (byte) (broadcast >>> 16), (byte) (broadcast >>> 8), (byte) broadcast});
	}
}

/*
 * Runs one transfer as a sequence of stages on a daemon thread and publishes its progress as a
 * JSON snapshot, guarded by the object's monitor, that the app polls; decide and cancel are the
 * app's only ways in. Both sides first swap plaintext hellos in length-prefixed frames, derive one
 * key per direction, then exchange JSON messages and data chunks in sealed frames whose nonces are
 * per-direction counters. The sender hashes every file, offers them, and sends only the bytes past
 * offsets where its hash matches what the receiver kept; the receiver rebuilds each file from its
 * kept prefix plus the stream, checks each hash and moves the result into the inbox. A receiver
 * that breaks off moves what arrived into a per-peer partial folder for a later resume.
 */
package mobilebind;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One transfer between two devices over TCP, on its own thread. The devices agree a key (X25519,
 * ephemeral and identity keys both), show a code derived from it, and send everything after the
 * greeting encrypted with AES-GCM. The sender offers its files, the receiver accepts or declines,
 * then the bytes flow and the receiver checks and publishes them into its inbox.
 */
final class Session {
	/**
	 * The receiver tries this port first and falls back to any free one; the invite carries
	 * whichever it got.
	 */
	static final int PORT = 47613;
	static final String SCHEME = "archiver-lan://";
	/**
	 * The receiver refuses offers above 16 << 30 = 17,179,869,184 bytes in total.
	 */
	static final long BYTE_LIMIT = 16L << 30;
	static final long FILE_LIMIT = 1000;
	/**
	 * 65,536 bytes: the size of each read the sender turns into a data frame; incoming frames
	 * above this plus 1024 bytes are refused.
	 */
	private static final int CHUNK = 1 << 16;
	/**
	 * Ten minutes, used as the receiver's accept timeout and as the deadline shown with its
	 * invites.
	 */
	private static final long LISTEN = TimeUnit.MINUTES.toMillis(10);

	private final Station station;
	private final boolean sending;
	/**
	 * Read by the app through snapshot(); every access goes through the synchronized set, snapshot
	 * and stage.
	 */
	private final JSONObject state = new JSONObject();
	/**
	 * Holds at most one user answer: decide offers into it, await polls it.
	 */
	private final BlockingQueue<Boolean> decisions = new ArrayBlockingQueue<>(1);
	/**
	 * Set by cancel on the app's thread; await and run read it to turn the failure that closing
	 * causes into the cancelled stage.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because cancel closes these from another thread to end a blocked accept, connect or
	 * read.
	 */
	private volatile Socket socket;
	private volatile ServerSocket server;
	private volatile java.net.DatagramSocket probes;
	private DataInputStream in;
	private DataOutputStream out;
	private Cipher sealer;
	private Cipher opener;
	private SecretKeySpec sendKey;
	private SecretKeySpec receiveKey;
	/**
	 * Frame counters used as GCM nonces; both sides count frames alike, so a dropped, reordered or
	 * replayed frame fails its tag.
	 */
	private long sent;
	private long received;
	private JSONObject peer;
	private String peerAddress;

	// Sender: the target and the files; receiver: the networks to show invites for.
	private String target;
	private String targetId;
	private File outgoing;
	private String prefixes;
	/**
	 * Put in each invite by the receiver and compared with the token in the sender's hello.
	 */
	private final String token = UUID.randomUUID().toString().substring(0, 8);

	private Session(Station station, boolean sending) {
		this.station = station;
		this.sending = sending;
	}

	/**
	 * Each whitespace-separated entry of [prefixes] yields one invite, using its part before '/'
	 * as the host.
	 */
	static Session receive(Station station, String prefixes) {
		Session session = new Session(station, false);
		session.prefixes = prefixes;
		session.set("stage", "preparingReceive");
		session.start();
		return session;
	}

	/**
	 * An empty [target] means reaching the known device [targetId] at its remembered address;
	 * [outgoing] is deleted when the session ends.
	 */
	static Session send(Station station, String target, String targetId, File outgoing) {
		Session session = new Session(station, true);
		session.target = target;
		session.targetId = targetId;
		session.outgoing = outgoing;
		session.set("stage", "findingPeer");
		session.start();
		return session;
	}

	private void start() {
		Thread thread = new Thread(this::run, sending ? "lan-send" : "lan-receive");
		thread.setDaemon(true);
		thread.start();
	}

	synchronized String snapshot() {
		return state.toString();
	}

	private synchronized void set(String key, Object value) {
		try {
			state.put(key, value);
		} catch (org.json.JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private synchronized String stage() {
		return state.optString("stage");
	}

	/**
	 * Only a confirm stage takes an answer, and offer fails while one is still queued, so a second
	 * tap before await takes the first returns false.
	 */
	boolean decide(boolean accept) {
		String stage = stage();
		return (stage.equals("confirmSend") || stage.equals("confirmReceive")) && decisions.offer(accept);
	}

	void cancel() {
		// A finished session keeps its final stage; the flag is set before close so the session
		// thread reports the failure close causes as cancelled.
		if (isFinal(stage())) return;
		cancelled = true;
		set("stage", "cancelling");
		close();
	}

	private static boolean isFinal(String stage) {
		return stage.equals("complete") || stage.equals("declined") || stage.equals("cancelled") || stage.equals("error");
	}

	private void close() {
		try {
			if (server != null) server.close();
			if (probes != null) probes.close();
			if (socket != null) socket.close();
		} catch (IOException ignored) {
			// Closing only stops the other thread's wait.
		}
	}

	private void run() {
		try {
			if (sending) sendFiles();
			else receiveFiles();
		} catch (Exception failure) {
			// Only an exception whose class is exactly Exception and that has a message shows that
			// message; subclasses such as IOException or JSONException show the generic transfer
			// text.
			if (cancelled) {
				set("stage", "cancelled");
			} else {
				String message = failure.getMessage();
				boolean ours = failure.getClass() == Exception.class && message != null;
				set("error", ours ? message : Texts.TRANSFER_FAILED);
				set("stage", "error");
			}
		} finally {
			// Runs on every outcome, so the sockets close and the outgoing copy is removed after
			// completion, failure or cancel alike.
			close();
			if (outgoing != null) Copier.delete(outgoing);
		}
	}

	// The sender's side.

	private void sendFiles() throws Exception {
		// A non-empty target is an invite as given; otherwise the remembered address is normalized
		// into one.
		String address = target;
		if (address.isEmpty()) {
			JSONObject known = station.device(targetId);
			if (known == null) throw Texts.fail(Texts.OFFLINE);
			address = Invite.normalize(known.getString("address"));
		}
		Invite invite = Invite.parse(address);
		set("stage", "preparingOffer");
		List<File> files = new ArrayList<>();
		// walk gives a sorted order, and the offer, the offsets and the data stream all follow it.
		walk(outgoing, files);
		JSONArray list = new JSONArray();
		JSONArray names = new JSONArray();
		long total = 0;
		for (File file : files) {
			// Relative to the outgoing folder with '/' separators: outgoing/a/b.txt becomes
			// a/b.txt.
			String path = outgoing.toPath().relativize(file.toPath()).toString().replace('\\', '/');
			list.put(new JSONObject().put("path", path).put("size", file.length()).put("sha", sha256(file)));
			total += file.length();
		}
		File[] roots = outgoing.listFiles();
		int rootCount = roots == null ? 0 : roots.length;
		// At most 20 top-level names go into the offer; roots still carries the full count.
		for (int i = 0; roots != null && i < Math.min(rootCount, 20); i++) names.put(roots[i].getName());
		if (files.isEmpty()) throw Texts.fail(Texts.CHOOSE_SEND);
		set("stage", "connecting");
		socket = new Socket();
		try {
			// Ten-second connect timeout; a failure caused by cancel shows the generic text, not
			// the hint to open receiving.
			socket.connect(new InetSocketAddress(invite.host, invite.port), 10_000);
		} catch (IOException unreachable) {
			throw Texts.fail(cancelled ? Texts.TRANSFER_FAILED : Texts.OPEN_RECEIVE);
		}
		peerAddress = invite.host + ":" + invite.port;
		greet(invite.token);
		set("stage", "confirmSend");
		// Declining here sends a cancel message, which the receiver treats as a missing offer.
		if (!await()) {
			message(new JSONObject().put("type", "cancel"));
			set("stage", "cancelled");
			return;
		}
		message(new JSONObject().put("type", "offer").put("files", list).put("names", names).put("roots", rootCount).put("total", total));
		set("stage", "waitingApproval");
		JSONObject answer = message();
		if (!answer.optBoolean("accept")) {
			set("stage", "declined");
			return;
		}
		// The receiver may hold the start of some files from a broken transfer: where its hash
		// matches ours, those bytes are not sent again.
		JSONObject have = answer.optJSONObject("have");
		long[] offsets = new long[files.size()];
		long retained = 0;
		if (have != null && have.length() > 0) {
			set("stage", "preparingResume");
			for (int i = 0; i < files.size(); i++) {
				JSONObject held = have.optJSONObject(list.getJSONObject(i).getString("path"));
				// An offset is kept only where the receiver's length fits this file and our hash
				// of that prefix equals its hash; e.g. 1,000 held bytes of a 5,000-byte file that
				// match give offset 1,000, and only 4,000 bytes are sent.
				if (held == null || held.getLong("length") > files.get(i).length()) continue;
				if (sha256(files.get(i), held.getLong("length")).equals(held.getString("sha"))) offsets[i] = held.getLong("length");
				retained += offsets[i];
			}
		}
		// Sent in file order, so both sides agree where each file's data begins.
		message(new JSONObject().put("type", "plan").put("offsets", new JSONArray(offsets)));
		set("stage", "sending");
		set("total", total);
		set("retained", retained);
		long done = retained;
		byte[] buffer = new byte[CHUNK];
		for (int i = 0; i < files.size(); i++) {
			set("current", files.get(i).getName());
			try (InputStream data = new FileInputStream(files.get(i))) {
				// skipNBytes throws if the file is now shorter than the offset it was hashed at.
				data.skipNBytes(offsets[i]);
				// Each read becomes one sealed data frame; there is no per-file header, since the
				// receiver knows each size from the offer.
				for (int read; (read = data.read(buffer)) > 0; ) {
					frame('D', java.util.Arrays.copyOf(buffer, read));
					done += read;
					set("done", done);
					set("delivered", done);
				}
			}
		}
		set("stage", "waitingReceipt");
		JSONObject receipt = message();
		// Only a receipt means the receiver published the files.
		if (!"receipt".equals(receipt.optString("type"))) throw Texts.fail(Texts.PEER_SAVE);
		// A device is remembered, with its key, only after a completed transfer.
		station.remember(peer.getString("id"), peer.getString("name"), peerAddress, peer.getString("key"));
		set("resumable", retained > 0);
		set("stage", "complete");
	}

	// The receiver's side.

	private void receiveFiles() throws Exception {
		server = new ServerSocket();
		try {
			server.bind(new InetSocketAddress(PORT));
		} catch (IOException taken) {
			server.close();
			server = new ServerSocket(0);
		}
		JSONArray addresses = new JSONArray();
		for (String prefix : prefixes.trim().split("\\s+")) {
			if (prefix.isEmpty()) continue;
			String host = prefix.split("/")[0];
			addresses.put(SCHEME + host + ":" + server.getLocalPort() + "/" + token);
		}
		// Receivers nearby answer probes while they listen, when the port is free.
		try {
			// The UDP socket takes the listening port's number; if that is taken no probes are
			// answered, and the invites still work.
			probes = new java.net.DatagramSocket(server.getLocalPort());
			java.net.DatagramSocket answering = probes;
			String first = addresses.length() > 0 ? addresses.getString(0) : "";
			Thread thread = new Thread(() -> Discovery.answer(answering, station, first), "lan-probes");
			thread.setDaemon(true);
			thread.start();
		} catch (IOException taken) {
			probes = null;
		}
		long deadline = System.currentTimeMillis() + LISTEN;
		set("addresses", addresses);
		set("deadline", deadline / 1000);
		set("stage", "listening");
		// Fits an int: ten minutes is 600,000 ms.
		server.setSoTimeout((int) LISTEN);
		try {
			socket = server.accept();
		} catch (java.net.SocketTimeoutException late) {
			throw Texts.fail(Texts.TIMEOUT);
		}
		// Only one sender is accepted; listening ends as soon as it connects.
		server.close();
		if (probes != null) probes.close();
		peerAddress = socket.getInetAddress().getHostAddress();
		set("stage", "waitingOffer");
		greet(token);
		JSONObject offer = message();
		// A cancel from the sender, or anything other than an offer, ends as cancelled without an
		// error.
		if (!"offer".equals(offer.optString("type"))) {
			set("stage", "cancelled");
			return;
		}
		JSONArray files = offer.getJSONArray("files");
		long total = offer.getLong("total");
		// These limits check the sender's own totals before asking the user; each file's size and
		// hash are checked again as data arrives.
		if (files.length() > FILE_LIMIT) throw Texts.fail(Texts.FILE_LIMIT);
		if (total > BYTE_LIMIT) throw Texts.fail(Texts.TRANSFER_LIMIT);
		set("names", offer.getJSONArray("names"));
		set("roots", offer.getInt("roots"));
		set("total", total);
		set("stage", "confirmReceive");
		boolean accept = await();
		// What a broken transfer from this device left, offered for the sender to skip.
		File kept = new File(station.folder, "partial/" + Mobilebind.inputName(peer.getString("id")));
		JSONObject have = new JSONObject();
		// The loop is skipped when declining, so nothing held is reported then.
		for (int i = 0; accept && i < files.length(); i++) {
			String path = safePath(files.getJSONObject(i).getString("path"));
			File held = new File(kept, path);
			// Capped at the offered size: 3,000 held bytes for a 2,000-byte file report length
			// 2,000 and the hash of those 2,000 bytes.
			long length = Math.min(held.length(), files.getJSONObject(i).getLong("size"));
			if (held.isFile() && length > 0) have.put(path, new JSONObject().put("length", length).put("sha", sha256(held, length)));
		}
		message(new JSONObject().put("type", "answer").put("accept", accept).put("have", have));
		if (!accept) {
			set("stage", "declined");
			return;
		}
		JSONArray offsets = message().getJSONArray("offsets");
		set("stage", "receiving");
		// Every transfer writes into its own random folder, moved to the inbox only after all
		// hashes match.
		File incoming = new File(station.folder, "incoming/" + UUID.randomUUID());
		boolean whole = false;
		try {
			long retained = 0;
			for (int i = 0; i < offsets.length(); i++) retained += offsets.getLong(i);
			set("retained", retained);
			long done = retained;
			List<String> roots = new ArrayList<>();
			for (int i = 0; i < files.length(); i++) {
				JSONObject entry = files.getJSONObject(i);
				String path = safePath(entry.getString("path"));
				String root = path.split("/")[0];
				if (!roots.contains(root)) roots.add(root);
				File file = new File(incoming, path);
				file.getParentFile().mkdirs();
				set("current", file.getName());
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				long offset = offsets.getLong(i);
				try (OutputStream data = new FileOutputStream(file)) {
					if (offset > 0) {
						// The kept prefix is copied and hashed first so the final hash covers the
						// whole file; a kept file shorter than its offset fails as bad peer data.
						try (InputStream start = new FileInputStream(new File(kept, path))) {
							byte[] buffer = new byte[CHUNK];
							for (long left = offset; left > 0; ) {
								int read = start.read(buffer, 0, (int) Math.min(buffer.length, left));
								if (read < 0) throw Texts.fail(Texts.PEER_DATA);
								data.write(buffer, 0, read);
								digest.update(buffer, 0, read);
								left -= read;
							}
						}
					}
					// Frames are read until this file's remaining size is used up; a frame larger
					// than what is left is refused, and a zero-size file reads none.
					for (long left = entry.getLong("size") - offset; left > 0; ) {
						byte[] chunk = frame('D');
						if (chunk.length > left) throw Texts.fail(Texts.PEER_DATA);
						data.write(chunk);
						digest.update(chunk);
						left -= chunk.length;
						done += chunk.length;
						set("done", done);
						set("delivered", done);
					}
				}
				// A hash mismatch fails the transfer, and what arrived is moved into kept for the
				// next attempt.
				if (!hex(digest.digest()).equals(entry.getString("sha"))) throw Texts.fail(Texts.PEER_DATA);
			}
			// From here every file is verified, so the finally block no longer saves data for a
			// retry.
			whole = true;
			set("stage", "verifying");
			set("stage", "publishing");
			File published;
			// A single top-level item is published under its own name, several under one folder
			// named after the peer; freeInboxName picks a name not yet taken.
			if (roots.size() == 1) {
				published = station.freeInboxName(roots.get(0));
				Files.move(new File(incoming, roots.get(0)).toPath(), published.toPath());
			} else {
				published = station.freeInboxName(peer.getString("name"));
				Files.move(incoming.toPath(), published.toPath());
			}
			station.remember(peer.getString("id"), peer.getString("name"), peerAddress, peer.getString("key"));
			// Kept partial data is discarded once the transfer is published.
			Copier.delete(kept);
			message(new JSONObject().put("type", "receipt").put("received", published.getName()));
			set("received", published.getName());
			set("resumable", retained > 0);
			set("stage", "complete");
		} finally {
			// A transfer that broke keeps what arrived, for the next one from this device.
			if (!whole) set("savedForRetry", keep(incoming, kept));
			// The incoming folder is removed on every outcome, after keep has moved what it
			// wanted.
			Copier.delete(incoming);
		}
	}

	/** Moves what arrived into [kept], over what it held, and gives the bytes it now holds. */
	private static long keep(File incoming, File kept) {
		List<File> arrived = new ArrayList<>();
		if (incoming.isDirectory()) walk(incoming, arrived);
		for (File file : arrived) {
			File target = new File(kept, incoming.toPath().relativize(file.toPath()).toString());
			// A file moves only if longer than the kept one: 4,000 arrived bytes replace 2,500
			// kept, while 1,000 arrived bytes leave the 2,500.
			if (file.length() <= target.length()) continue;
			target.getParentFile().mkdirs();
			file.renameTo(target);
		}
		// The result is the kept folder's total after the moves, not just what arrived this time.
		List<File> held = new ArrayList<>();
		if (kept.isDirectory()) walk(kept, held);
		long bytes = 0;
		for (File file : held) bytes += file.length();
		return bytes;
	}

	private static void walk(File file, List<File> into) {
		File[] children = file.listFiles();
		// listFiles gives null for anything that is not a readable directory, which is then added
		// as a file; an empty folder adds nothing.
		if (children == null) {
			into.add(file);
			return;
		}
		// Sorting by path gives the same order on every run, which the offer and offsets depend
		// on.
		java.util.Arrays.sort(children);
		for (File child : children) walk(child, into);
	}

	/** A path from the other device, refused if it leaves the transfer's folder. */
	private static String safePath(String path) throws Exception {
		StringBuilder clean = new StringBuilder();
		for (String part : path.split("/")) {
			// Each '/'-separated part must be non-empty, not . or .., and hold no backslash;
			// a/../b and /a and a//b fail, while a/b passes.
			if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("\\")) throw Texts.fail(Texts.PEER_DATA);
			if (clean.length() > 0) clean.append('/');
			clean.append(part);
		}
		// A path of only slashes splits into no parts and ends up here.
		if (clean.length() == 0) throw Texts.fail(Texts.PEER_DATA);
		return clean.toString();
	}

	/** Waits for the user's answer; a cancel ends the wait. */
	private boolean await() throws Exception {
		// Polls every 200 ms so a cancel ends the wait within that time; the IOException then
		// becomes the cancelled stage in run.
		while (!cancelled) {
			Boolean answer = decisions.poll(200, TimeUnit.MILLISECONDS);
			if (answer != null) return answer;
		}
		throw new IOException("cancelled");
	}

	// The greeting, the key and the frames.

	private void greet(String inviteToken) throws Exception {
		// No read timeout; cancel ends a blocked read by closing the socket.
		socket.setSoTimeout(0);
		in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
		KeyPair ephemeral = Station.pair();
		String ephemeralKey = Station.encode(ephemeral.getPublic().getEncoded());
		JSONObject hello = new JSONObject().put("v", 1).put("id", station.id).put("name", station.name)
				.put("key", station.publicKey).put("eph", ephemeralKey).put("token", inviteToken);
		// The hellos are the only unencrypted frames; each side sends before reading.
		plain(hello.toString().getBytes(StandardCharsets.UTF_8));
		peer = new JSONObject(new String(plain(), StandardCharsets.UTF_8));
		// The receiver refuses a hello carrying a token other than its own; a hello without a
		// token passes this check.
		if (!sending && !peer.optString("token").isEmpty() && !peer.optString("token").equals(token)) {
			throw Texts.fail(Texts.INVITE_INVALID);
		}
		JSONObject known = station.device(peer.getString("id"));
		// A known device must present the identity key it had at its last completed transfer.
		if (known != null && !known.getString("key").equals(peer.getString("key"))) throw Texts.fail(Texts.KEY_CHANGED);
		set("peer", peer.getString("name"));
		set("route", "direct");
		// Keys go in sender-then-receiver order on both sides so both build the same transcript.
		String senderKey = sending ? station.publicKey : peer.getString("key");
		String receiverKey = sending ? peer.getString("key") : station.publicKey;
		String senderEph = sending ? ephemeralKey : peer.getString("eph");
		String receiverEph = sending ? peer.getString("eph") : ephemeralKey;
		// Hashes a label, the ephemeral and the identity X25519 secrets, and the four public keys;
		// each side gets the same secrets from its private key and the other's public key.
		byte[] material = sha256(
				"archiver-lan-1".getBytes(StandardCharsets.UTF_8),
				agree(ephemeral.getPrivate(), Station.publicKey(peer.getString("eph"))),
				agree(station.privateKey, Station.publicKey(peer.getString("key"))),
				(senderKey + receiverKey + senderEph + receiverEph).getBytes(StandardCharsets.UTF_8));
		// One key per direction, so both counters can start at 0 without one key meeting a nonce
		// twice.
		SecretKeySpec fromSender = new SecretKeySpec(sha256(material, "sender".getBytes(StandardCharsets.UTF_8)), "AES");
		SecretKeySpec fromReceiver = new SecretKeySpec(sha256(material, "receiver".getBytes(StandardCharsets.UTF_8)), "AES");
		sendKey = sending ? fromSender : fromReceiver;
		receiveKey = sending ? fromReceiver : fromSender;
		sealer = Cipher.getInstance("AES/GCM/NoPadding");
		opener = Cipher.getInstance("AES/GCM/NoPadding");
		ByteBuffer code = ByteBuffer.wrap(sha256(material, "code".getBytes(StandardCharsets.UTF_8)));
		// The first four bytes read unsigned, reduced below one million and shown in two groups;
		// 12345 shows as 012 345, equal on both devices only if their material is.
		int number = (int) ((code.getInt() & 0xffffffffL) % 1_000_000);
		set("code", String.format(Locale.ROOT, "%03d %03d", number / 1000, number % 1000));
	}

	private static byte[] agree(PrivateKey own, PublicKey other) throws Exception {
		KeyAgreement agreement = KeyAgreement.getInstance("X25519", Station.provider());
		agreement.init(own);
		agreement.doPhase(other, true);
		return agreement.generateSecret();
	}

	private void plain(byte[] payload) throws IOException {
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
	}

	private byte[] plain() throws Exception {
		int length = in.readInt();
		// Caps the hello at 65,536 bytes before allocating its buffer.
		if (length < 0 || length > 1 << 16) throw Texts.fail(Texts.PEER_DATA);
		byte[] payload = new byte[length];
		in.readFully(payload);
		return payload;
	}

	private static byte[] nonce(long counter) {
		// The counter fills the first 8 of the 12 nonce bytes, big-endian; the last 4 stay zero.
		return ByteBuffer.allocate(12).putLong(counter).array();
	}

	private void frame(char type, byte[] payload) throws Exception {
		sealer.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(128, nonce(sent++)));
		// The type byte is authenticated, so a data frame can't pass as a message frame.
		sealer.updateAAD(new byte[] {(byte) type});
		byte[] sealed = sealer.doFinal(payload);
		// Wire format: type byte, sealed length, then the ciphertext with its 16-byte tag.
		out.writeByte(type);
		out.writeInt(sealed.length);
		out.write(sealed);
		out.flush();
	}

	private byte[] frame(char type) throws Exception {
		int kind;
		try {
			kind = in.readByte();
		} catch (EOFException closed) {
			// A peer closing between frames counts as a failed transfer, not as bad data.
			throw Texts.fail(Texts.TRANSFER_FAILED);
		}
		int length = in.readInt();
		// The type and length are checked before reading; the length must hold at least the
		// 16-byte tag.
		if (kind != type || length < 16 || length > CHUNK + 1024) throw Texts.fail(Texts.PEER_DATA);
		byte[] sealed = new byte[length];
		in.readFully(sealed);
		opener.init(Cipher.DECRYPT_MODE, receiveKey, new GCMParameterSpec(128, nonce(received++)));
		opener.updateAAD(new byte[] {(byte) type});
		try {
			return opener.doFinal(sealed);
		} catch (javax.crypto.AEADBadTagException forged) {
			throw Texts.fail(Texts.PEER_DATA);
		}
	}

	private void message(JSONObject message) throws Exception {
		frame('J', message.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject message() throws Exception {
		return new JSONObject(new String(frame('J'), StandardCharsets.UTF_8));
	}

	static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// Parts are joined with no lengths between them.
		for (byte[] part : parts) digest.update(part);
		return digest.digest();
	}

	private static String sha256(File file) throws Exception {
		return sha256(file, file.length());
	}

	/** The hash of the first [length] bytes of [file]. */
	private static String sha256(File file, long length) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream data = new FileInputStream(file)) {
			byte[] buffer = new byte[CHUNK];
			for (long left = length; left > 0; ) {
				int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
				// Stops at end of file, so a file shorter than [length] hashes only what it holds.
				if (read < 0) break;
				digest.update(buffer, 0, read);
				left -= read;
			}
		}
		return hex(digest.digest());
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		// Two lowercase hex digits per byte; a negative byte prints its low 8 bits, so -1 gives
		// ff.
		for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b));
		return text.toString();
	}
}

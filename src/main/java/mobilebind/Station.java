/*
 * Loads or creates the device's identity when constructed and keeps known devices in devices.json,
 * newest first, each with the key it last used. Every stored file is written to a .part file and
 * then moved over the target. The methods that read or rewrite devices.json are synchronized on
 * the station, so one remember or forget can't interleave with another. Key generation, decoding
 * and agreement use one provider, found by scanning the installed ones.
 */
package mobilebind;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One device's exchange data in its folder: its identity (an id and an X25519 key pair), the
 * devices it completed a transfer with, its inbox, and the drafts being filled.
 */
final class Station {
	final File folder;
	final String name;
	final String id;
	final PrivateKey privateKey;
	final String publicKey;

	Station(File folder, String name) throws Exception {
		this.folder = folder;
		this.name = name;
		// The inbox is created up front, with any missing parent folders.
		inbox().mkdirs();
		File identity = new File(folder, "identity.json");
		// An identity is made only when none is stored, so the id and keys stay the same across
		// runs.
		if (!identity.isFile()) {
			KeyPair pair = pair();
			write(identity, new JSONObject()
					.put("id", UUID.randomUUID().toString())
					.put("private", encode(pair.getPrivate().getEncoded()))
					.put("public", encode(pair.getPublic().getEncoded())));
		}
		// Read back even when just written, so both paths parse the same stored form.
		JSONObject stored = read(identity, "{}");
		id = stored.getString("id");
		// The private key is stored as PKCS#8 and the public key as X.509 encoding, both in
		// Base64; the public key stays text since it is sent and compared as a string.
		privateKey = keys().generatePrivate(new PKCS8EncodedKeySpec(decode(stored.getString("private"))));
		publicKey = stored.getString("public");
	}

	static PublicKey publicKey(String encoded) throws Exception {
		return keys().generatePublic(new X509EncodedKeySpec(decode(encoded)));
	}

	/**
	 * The first provider that makes, reads and agrees X25519 keys alike; keys of one provider may
	 * not be accepted by another's agreement.
	 */
	static java.security.Provider provider() throws Exception {
		for (java.security.Provider provider : java.security.Security.getProviders()) {
			if (provider.getService("KeyPairGenerator", "X25519") != null && provider.getService("KeyFactory", "X25519") != null
					&& provider.getService("KeyAgreement", "X25519") != null) {
				return provider;
			}
		}
		throw new java.security.NoSuchAlgorithmException("X25519");
	}

	private static KeyFactory keys() throws Exception {
		return KeyFactory.getInstance("X25519", provider());
	}

	static KeyPair pair() throws Exception {
		return KeyPairGenerator.getInstance("X25519", provider()).generateKeyPair();
	}

	static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}

	static JSONObject read(File file, String missing) throws Exception {
		// [missing] is parsed in place of an absent file.
		return new JSONObject(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : missing);
	}

	static void write(File file, Object json) throws Exception {
		// Written to a sibling .part file first, then moved over the target, replacing it.
		File part = new File(file.getPath() + ".part");
		Files.write(part.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	File inbox() {
		return new File(folder, "inbox");
	}

	private File devicesFile() {
		return new File(folder, "devices.json");
	}

	/** Known devices, each with the key it used last. */
	synchronized JSONArray devices() throws Exception {
		return read(devicesFile(), "{\"devices\":[]}").getJSONArray("devices");
	}

	synchronized JSONObject device(String id) throws Exception {
		JSONArray devices = devices();
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getString("id").equals(id)) return devices.getJSONObject(i);
		}
		// Null for a device never remembered, or one forgotten since.
		return null;
	}

	/** Remembers a device after a completed transfer; the newest comes first. */
	synchronized void remember(String id, String name, String address, String key) throws Exception {
		JSONArray next = new JSONArray();
		// The new entry goes first, then every other device in its old order, so each id appears
		// once.
		next.put(new JSONObject().put("name", name).put("address", address).put("id", id).put("remote", false).put("key", key));
		JSONArray others = without(id);
		for (int i = 0; i < others.length(); i++) next.put(others.getJSONObject(i));
		write(devicesFile(), new JSONObject().put("devices", next));
	}

	synchronized void forget(String id) throws Exception {
		write(devicesFile(), new JSONObject().put("devices", without(id)));
	}

	/** The known devices but [id]. */
	private JSONArray without(String id) throws Exception {
		JSONArray kept = new JSONArray();
		JSONArray devices = devices();
		for (int i = 0; i < devices.length(); i++) {
			if (!devices.getJSONObject(i).getString("id").equals(id)) kept.put(devices.getJSONObject(i));
		}
		return kept;
	}

	/** The known devices without their keys, as the app lists them. */
	String listDevices() throws Exception {
		JSONArray devices = devices();
		JSONArray shown = new JSONArray();
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			shown.put(new JSONObject().put("name", device.getString("name")).put("address", device.getString("address"))
					.put("id", device.getString("id")).put("remote", false));
		}
		return shown.toString();
	}

	String listInbox() throws Exception {
		File[] items = inbox().listFiles();
		JSONArray list = new JSONArray();
		if (items != null) {
			// Most recently modified first.
			Arrays.sort(items, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (File item : items) {
				list.put(new JSONObject().put("name", item.getName()).put("path", item.getPath()).put("directory", item.isDirectory()));
			}
		}
		return list.toString();
	}

	void removeReceived(String name) throws Exception {
		File item = new File(inbox(), Mobilebind.inputName(name));
		if (!item.exists()) throw Texts.fail(Texts.RECEIVED_MISSING);
		Copier.delete(item);
	}

	/** A name in the inbox that no item has yet. */
	synchronized File freeInboxName(String wanted) {
		String name = Mobilebind.inputName(wanted);
		int dot = name.lastIndexOf('.');
		// Example: a taken report.pdf tries report (2).pdf, then report (3).pdf; in .hidden the
		// only dot is first, so no ending is split off.
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ending = dot > 0 ? name.substring(dot) : "";
		File file = new File(inbox(), name);
		for (int n = 2; file.exists(); n++) file = new File(inbox(), stem + " (" + n + ")" + ending);
		return file;
	}
}

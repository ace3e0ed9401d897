/*
 * Recognizes the archive formats the engine reads by their leading bytes and opens a staged set
 * with the matching reader, listing its entries into a new Catalog. known gives a quick yes or no
 * for a single file, while open checks the set's head more strictly and picks a ZipReader, a
 * SevenZReader or a StreamReader with its compression. creatable and readable describe the formats
 * as JSON; build looks up its format in creatable's list.
 */
package mobilebind;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/** Tells a staged set's format by its first bytes and opens it. */
final class Formats {
	/**
	 * Names offered as readable; open picks a reader by content, not by these extensions.
	 */
	static final String[] READ = {"zip", "7z", "tar", "tar.gz", "tgz", "tar.bz2", "tar.xz", "gz", "bz2", "xz"};

	private Formats() {}

	static String readable() {
		return new JSONArray(java.util.Arrays.asList(READ)).toString();
	}

	/** What can be made: zip (AES-256 with a password); 7z (AES-256, also over its names); tar and tar.gz without one. */
	static String creatable() {
		JSONArray formats = new JSONArray();
		formats.put(format("zip", "ZIP", "zip", true, false));
		formats.put(format("7z", "7z", "7z", true, true));
		formats.put(format("tar", "TAR", "tar", false, false));
		formats.put(format("tar.gz", "TAR.GZ", "tar.gz", false, false));
		return formats.toString();
	}

	/**
	 * The password and hideNames flags are what build checks a request against. JSONException is
	 * checked, so it is rethrown unchecked.
	 */
	private static JSONObject format(String id, String label, String ext, boolean password, boolean hideNames) {
		try {
			return new JSONObject().put("id", id).put("label", label).put("ext", ext)
					.put("password", password).put("hideNames", hideNames).put("single", false);
		} catch (org.json.JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/** Whether the file starts like an archive this engine reads. */
	static boolean known(File file) {
		try (java.io.InputStream data = new java.io.FileInputStream(file)) {
			byte[] head = data.readNBytes(1024);
			// Looser than open: any "PK" start passes, as do the 7z, gzip, bzip2 and xz
			// signatures, or a tar header within the first 1024 bytes.
			return starts(head, 'P', 'K') || starts(head, '7', 'z', 0xBC, 0xAF, 0x27, 0x1C) || starts(head, 0x1F, 0x8B)
					|| starts(head, 'B', 'Z', 'h') || starts(head, 0xFD, '7', 'z', 'X', 'Z', 0) || TarArchiveInputStream.matches(head, head.length);
		} catch (IOException unreadable) {
			return false;
		}
	}

	static Archive open(File directory, String password, Operation operation) throws Exception {
		Volumes volumes = Volumes.of(directory);
		byte[] head = volumes.head(1024);
		Reader reader;
		// A zip local file header, an empty zip's end record, or the split-archive marker.
		if (starts(head, 'P', 'K', 3, 4) || starts(head, 'P', 'K', 5, 6) || starts(head, 'P', 'K', 7, 8)) {
			// zip4j opens zip's own split sets by their .zip; numbered zip volumes it can't read.
			if (volumes.split() && !volumes.last.getName().toLowerCase().endsWith(".zip")) {
				throw Texts.fail(Texts.UNSUPPORTED_FORMAT);
			}
			reader = new ZipReader(volumes.last);
		} else if (starts(head, '7', 'z', 0xBC, 0xAF, 0x27, 0x1C)) {
			reader = new SevenZReader(volumes);
		} else if (starts(head, 0x1F, 0x8B)) {
			reader = new StreamReader(volumes, StreamReader.Compression.GZIP);
		} else if (starts(head, 'B', 'Z', 'h')) {
			reader = new StreamReader(volumes, StreamReader.Compression.BZIP2);
		} else if (starts(head, 0xFD, '7', 'z', 'X', 'Z', 0)) {
			reader = new StreamReader(volumes, StreamReader.Compression.XZ);
		} else if (TarArchiveInputStream.matches(head, head.length)) {
			reader = new StreamReader(volumes, StreamReader.Compression.NONE);
		} else if (starts(head, 'R', 'a', 'r', '!', 0x1A, 0x07)) {
			throw Texts.fail(Texts.UNSUPPORTED_FORMAT);
		} else {
			throw Texts.fail(Texts.OPEN_INVALID);
		}
		Catalog catalog = new Catalog();
		try {
			reader.list(catalog, password, operation);
		} catch (InterruptedIOException stopped) {
			reader.close();
			throw stopped;
		} catch (IOException damaged) {
			reader.close();
			throw Texts.fail(Texts.OPEN_INVALID);
		} catch (Exception failure) {
			reader.close();
			throw failure;
		}
		Archive archive = new Archive(Refs.next());
		archive.opened(catalog, reader, directory.getParentFile(), password);
		return archive;
	}

	private static boolean starts(byte[] head, int... magic) {
		// Bytes are masked to unsigned, so 0xBC matches a byte read as -68; a head shorter than
		// the signature never matches.
		if (head.length < magic.length) return false;
		for (int i = 0; i < magic.length; i++) if ((head[i] & 0xff) != magic[i]) return false;
		return true;
	}
}

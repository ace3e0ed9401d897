/*
 * Reads 7z archives with Commons Compress over the channel Volumes provides. list opens without a
 * password first, using one only when the names are encrypted, then walks every entry, noting
 * which are encrypted or use methods the library can't decode, and records each cataloged node by
 * its position. read reopens the archive with the password, steps through entries in the same
 * order and matches positions through that map, streaming each wanted entry to the visitor until
 * all have been seen. The map links the two passes, so list must run before read.
 */
package mobilebind;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.PasswordRequiredException;

/** 7z, also split into .7z.001…; AES-encrypted entries, and encrypted names. */
final class SevenZReader extends Reader {
	private final Volumes volumes;
	/**
	 * Entry position to node; skipped entries keep their position but have no key.
	 */
	private final Map<Integer, Catalog.Node> byIndex = new HashMap<>();

	SevenZReader(Volumes volumes) {
		this.volumes = volumes;
	}

	private SevenZFile open(String password) throws IOException {
		SevenZFile.Builder builder = SevenZFile.builder().setSeekableByteChannel(volumes.channel());
		// An empty password sets none.
		if (!password.isEmpty()) builder.setPassword(password.toCharArray());
		return builder.get();
	}

	/** Opens with a password; one that does not open the names is a wrong one. */
	private SevenZFile unlocked(String password) throws Exception {
		// Any IOException while opening with a password is reported as a wrong password.
		try {
			return open(password);
		} catch (IOException wrong) {
			throw Texts.passwordRequired();
		}
	}

	@Override
	void list(Catalog catalog, String password, Operation operation) throws Exception {
		SevenZFile file;
		try {
			// A PasswordRequiredException here means the names are encrypted; only then is the
			// password used for listing.
			file = open("");
		} catch (PasswordRequiredException encryptedNames) {
			if (password.isEmpty()) throw Texts.passwordRequired();
			file = unlocked(password);
		}
		try (SevenZFile archive = file) {
			int index = 0;
			for (SevenZArchiveEntry entry : archive.getEntries()) {
				Texts.check(operation);
				// Counted before any skip, matching read, which also counts every entry.
				int position = index++;
				boolean encrypted = false;
				boolean supported = true;
				try {
					// The library fills an entry's methods only once it is reached.
					archive.getNextEntry();
					Iterable<? extends SevenZMethodConfiguration> methods = entry.getContentMethods();
					if (methods != null) {
						for (SevenZMethodConfiguration method : methods) {
							// A method the library does not know has a null method, making the
							// entry not extractable.
							if (method.getMethod() == null) supported = false;
							else if (method.getMethod() == SevenZMethod.AES256SHA256) encrypted = true;
						}
					}
				} catch (PasswordRequiredException locked) {
					encrypted = true;
				} catch (IOException | RuntimeException unknown) {
					supported = false;
				}
				// Anti-items mark deletions; they are skipped but keep their position.
				if (entry.isAntiItem()) continue;
				// Unix modes sit in the high half of the attributes; a link can't be shown.
				if (entry.getHasWindowsAttributes() && ((entry.getWindowsAttributes() >>> 16) & 0xF000) == 0xA000) {
					catalog.ignored++;
					continue;
				}
				Catalog.Node node = catalog.add(entry.getName(), entry.isDirectory(), entry.getSize(), encrypted, entry);
				// A node the catalog did not add gets no position entry.
				if (node == null) continue;
				node.extractable = supported;
				byIndex.put(position, node);
			}
		}
	}

	@Override
	void read(Set<Catalog.Node> wanted, String password, Operation operation, boolean whole, Visitor visitor)
			throws Exception {
		try (SevenZFile archive = unlocked(password)) {
			int index = 0;
			int left = wanted.size();
			SevenZArchiveEntry entry;
			// Stops as soon as every wanted node has been visited.
			while (left > 0 && (entry = archive.getNextEntry()) != null) {
				Texts.check(operation);
				Catalog.Node node = byIndex.get(index++);
				if (node == null || !wanted.contains(node)) continue;
				left--;
				// Reads of this stream go to the archive's current entry; closing it leaves the
				// archive open for the next one.
				visit(visitor, node, () -> new InputStream() {
					@Override
					public int read() throws IOException {
						return archive.read();
					}

					@Override
					public int read(byte[] buffer, int offset, int length) throws IOException {
						return archive.read(buffer, offset, length);
					}
				});
			}
		}
	}

	@Override
	boolean checkable(Catalog.Node node) {
		// Commons Compress writes the CRC on the entry's folder, not on the entry, and checks it while reading.
		SevenZArchiveEntry entry = (SevenZArchiveEntry) node.ref;
		// So an entry with data counts as checked even without a CRC of its own.
		return entry.getHasCrc() || entry.hasStream();
	}
}

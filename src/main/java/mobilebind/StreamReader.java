/*
 * Reads archives that can only be read front to back: a tar (plain or inside gzip, bzip2 or xz),
 * or one file compressed on its own. list opens the decompressed stream and checks its first 512
 * bytes to decide between tar and a single file. It then records each cataloged entry under its
 * position in the stream. read reopens the stream from the start and uses those positions to find
 * the wanted entries again, so list must run first: read relies on the tar flag and the index map
 * that list fills.
 */
package mobilebind;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/**
 * Formats read from start to end: tar, tar.gz, tar.bz2, tar.xz, and a single file compressed with
 * gzip, bzip2 or xz.
 */
final class StreamReader extends Reader {
	enum Compression { NONE, GZIP, BZIP2, XZ }

	private final Volumes volumes;
	private final Compression compression;
	/**
	 * Keys are each entry's position among all tar entries, skipped ones included, so read finds
	 * an entry by counting the same way; a lone compressed file is always stored under 0.
	 */
	private final Map<Integer, Catalog.Node> byIndex = new HashMap<>();
	private boolean tar;

	StreamReader(Volumes volumes, Compression compression) {
		this.volumes = volumes;
		this.compression = compression;
	}

	/** The uncompressed data, from the start. */
	private InputStream open() throws IOException {
		// Each call reopens the volumes, so every list or read pass starts at byte 0; the true
		// argument makes the decompressors read concatenated compressed members as one stream.
		InputStream raw = new BufferedInputStream(volumes.stream(), 1 << 16);
		switch (compression) {
			case GZIP: return new BufferedInputStream(new GzipCompressorInputStream(raw, true), 1 << 16);
			case BZIP2: return new BufferedInputStream(new BZip2CompressorInputStream(raw, true), 1 << 16);
			case XZ: return new BufferedInputStream(new XZCompressorInputStream(raw, true), 1 << 16);
			default: return raw;
		}
	}

	@Override
	void list(Catalog catalog, String password, Operation operation) throws Exception {
		try (InputStream data = open()) {
			byte[] head = new byte[512];
			// mark and reset put the sniffed bytes back, so the tar reader or the size count below
			// still starts at the first byte; readNBytes can return fewer than 512, which is why
			// length is passed on.
			data.mark(head.length);
			int length = data.readNBytes(head, 0, head.length);
			data.reset();
			// Uncompressed input is always taken as tar, whatever its first bytes say.
			tar = compression == Compression.NONE || TarArchiveInputStream.matches(head, length);
			if (!tar) {
				// One compressed file: its name is the archive's without the compressor's ending.
				long size = 0;
				byte[] buffer = new byte[1 << 16];
				// The size of a lone compressed file is only known by decompressing all of it; for
				// example, a .gz holding 1 MiB of text counts 1048576 bytes here.
				for (int read; (read = data.read(buffer)) >= 0; size += read) Texts.check(operation);
				byIndex.put(0, catalog.add(volumes.baseName().replaceFirst("(?i)\\.(gz|gzip|bz2|xz)$", ""), false, size, false, 0));
				return;
			}
			TarArchiveInputStream entries = new TarArchiveInputStream(data);
			int index = 0;
			for (TarArchiveEntry entry; (entry = entries.getNextEntry()) != null; index++) {
				Texts.check(operation);
				if (entry.isSymbolicLink() || entry.isLink() || !(entry.isFile() || entry.isDirectory())) {
					catalog.ignored++;
					continue;
				}
				Catalog.Node node = catalog.add(entry.getName(), entry.isDirectory(), entry.getSize(), false, index);
				if (node != null) byIndex.put(index, node);
			}
		}
	}

	@Override
	void read(Set<Catalog.Node> wanted, String password, Operation operation, boolean whole, Visitor visitor)
			throws Exception {
		try (InputStream data = open()) {
			if (!tar) {
				Catalog.Node node = byIndex.get(0);
				if (wanted.contains(node)) visit(visitor, node, () -> kept(data));
				return;
			}
			TarArchiveInputStream entries = new TarArchiveInputStream(data);
			int index = 0;
			// left counts the wanted entries not yet visited, so the loop stops reading the tar
			// once the last one is found.
			int left = wanted.size();
			for (TarArchiveEntry entry; left > 0 && (entry = entries.getNextEntry()) != null; index++) {
				Texts.check(operation);
				Catalog.Node node = byIndex.get(index);
				if (node == null || !wanted.contains(node)) continue;
				left--;
				visit(visitor, node, () -> kept(entries));
			}
			// The compressor checks its checksum at the end of the stream.
			if (whole) {
				// Draining what follows the last wanted entry makes the decompressor read to its
				// end, so a damaged tail fails the pass; the IOException becomes the VERIFY_FAILED
				// message.
				try {
					data.transferTo(OutputStream.nullOutputStream());
				} catch (IOException damaged) {
					throw Texts.fail(Texts.VERIFY_FAILED);
				}
			}
		}
	}

	@Override
	boolean checkable(Catalog.Node node) {
		// Only compressed input carries a checksum to test, so the answer is the same for every
		// node.
		return compression != Compression.NONE;
	}
}

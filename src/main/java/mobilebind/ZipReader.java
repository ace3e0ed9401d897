/*
 * Lists and reads zip archives through zip4j. list opens the ZipFile, skips Unix symbolic links,
 * and catalogs every other header with the header itself as the node's reference. It also marks
 * which entries this reader can decompress. read then opens each wanted node by that reference, so
 * list must run before read, and close releases the ZipFile that list opened.
 */
package mobilebind;

import java.io.File;
import java.util.Set;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;

/** Zip, also split into .z01… with the .zip last; entries may be encrypted with ZipCrypto or AES. */
final class ZipReader extends Reader {
	private final File file;
	private ZipFile zip;

	ZipReader(File file) {
		this.file = file;
	}

	@Override
	void list(Catalog catalog, String password, Operation operation) throws Exception {
		zip = new ZipFile(file);
		for (FileHeader header : zip.getFileHeaders()) {
			Texts.check(operation);
			byte[] attributes = header.getExternalFileAttributes();
			// The mode is the high 16 bits of the little-endian external attributes, bytes 3 and
			// 2; for example, bytes 0xFF and 0xA1 give 0xA1FF, which masked with 0xF000 is 0xA000,
			// a link.
			int mode = attributes == null ? 0 : ((attributes[3] & 0xff) << 8) | (attributes[2] & 0xff);
			// Unix hosts keep the file mode in the high half; a link can't be shown.
			if ((header.getVersionMadeBy() >> 8) == 3 && (mode & 0xF000) == 0xA000) {
				catalog.ignored++;
				continue;
			}
			Catalog.Node node = catalog.add(header.getFileName(), header.isDirectory(), header.getUncompressedSize(),
					header.isEncrypted(), header);
			if (node == null) continue;
			CompressionMethod method = header.getCompressionMethod();
			// An AES entry reports the AES marker as its method; its real compression method sits
			// in the AES extra record.
			if (method == CompressionMethod.AES_INTERNAL_ONLY && header.getAesExtraDataRecord() != null) {
				method = header.getAesExtraDataRecord().getCompressionMethod();
			}
			node.extractable = header.isDirectory() || method == CompressionMethod.STORE || method == CompressionMethod.DEFLATE;
		}
	}

	@Override
	void read(Set<Catalog.Node> wanted, String password, Operation operation, boolean whole, Visitor visitor)
			throws Exception {
		// An empty password leaves the ZipFile without one, so an encrypted node fails below with
		// passwordRequired before any of its data is read.
		if (!password.isEmpty()) zip.setPassword(password.toCharArray());
		for (Catalog.Node node : wanted) {
			Texts.check(operation);
			if (node.encrypted && password.isEmpty()) throw Texts.passwordRequired();
			visit(visitor, node, () -> zip.getInputStream((FileHeader) node.ref));
		}
	}

	@Override
	boolean checkable(Catalog.Node node) {
		return true;
	}

	@Override
	void close() {
		try {
			if (zip != null) zip.close();
		} catch (Exception ignored) {
			// Nothing is left to release.
		}
	}
}

package mobilebind;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/** Copies entries' data out of an archive, reporting bytes and stopping when cancelled. */
final class Copier {
	private final Operation operation;
	private final long total;
	private long done;
	private final byte[] buffer = new byte[1 << 16];

	Copier(Operation operation, long total) {
		this.operation = operation;
		this.total = total;
		operation.reportBytes(0, total);
	}

	/** Reads [data] to its end into [target], or only reads it (checking it) without one. */
	void copy(InputStream data, File target) throws Exception {
		OutputStream out;
		try {
			out = target == null ? OutputStream.nullOutputStream() : new FileOutputStream(target);
		} catch (IOException unwritable) {
			throw Texts.fail(Texts.EXTRACT_FAILED);
		}
		try (OutputStream sink = out) {
			for (int read; (read = data.read(buffer)) >= 0; ) {
				Texts.check(operation);
				try {
					sink.write(buffer, 0, read);
				} catch (IOException unwritable) {
					throw Texts.fail(Texts.EXTRACT_FAILED);
				}
				done += read;
				operation.reportBytes(done, total);
			}
		}
	}

	/** Copies one input file into an archive's stream. */
	void pour(File file, OutputStream out) throws Exception {
		try (InputStream in = new java.io.FileInputStream(file)) {
			for (int read; (read = in.read(buffer)) >= 0; ) {
				Texts.check(operation);
				out.write(buffer, 0, read);
				done += read;
				operation.reportBytes(done, total);
			}
		} catch (java.io.FileNotFoundException gone) {
			throw Texts.fail(Texts.ZIP_INPUT_DISAPPEARED);
		}
	}

	/**
	 * Makes the folders at and below [node] under [file] and maps each extractable file to its
	 * target; returns how many files can't be extracted.
	 */
	static int place(Catalog.Node node, File file, Map<Catalog.Node, File> targets) throws Exception {
		if (!node.directory) {
			if (!node.extractable) return 1;
			File parent = file.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) throw Texts.fail(Texts.FOLDER_FAILED);
			targets.put(node, file);
			return 0;
		}
		if (!file.isDirectory() && !file.mkdirs()) throw Texts.fail(Texts.FOLDER_FAILED);
		int skipped = 0;
		List<Catalog.Node> children = new ArrayList<>(node.children.values());
		for (Catalog.Node child : children) skipped += place(child, new File(file, child.name), targets);
		return skipped;
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}
}

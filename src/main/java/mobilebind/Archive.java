/*
 * Wraps an opened archive so its entries can be listed, extracted to disk or test-read. opened()
 * must run first; it stores the catalog, reader, work folder and password that every other method
 * relies on. Each extraction makes a fresh temporary folder under the work folder and maps each
 * chosen node to its target file. copy() then totals the sizes and streams each node through one
 * Copier via the reader, and the folder is deleted if anything fails. An empty password argument
 * falls back to the stored one.
 */
package mobilebind;

import go.Seq;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Archive implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	/**
	 * Handle registered with Seq at construction and handed back by incRefnum.
	 */
	private final int refnum;
	private Catalog catalog;
	private Reader reader;
	/** Where extracted results go, each in a new folder. */
	private File work;
	/** The password that opened encrypted names, tried where none is given. */
	private String password = "";

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	Archive(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public Archive() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/**
	 * Until this runs, catalog, reader and work are null, so browse, extract, extractTree, verify
	 * and close would throw a NullPointerException.
	 */
	void opened(Catalog catalog, Reader reader, File work, String password) {
		this.catalog = catalog;
		this.reader = reader;
		this.work = work;
		this.password = password;
	}

	public String browse(long folderId, String query, long offset, long limit, mobilebind.Operation operation)
			throws Exception {
		// Paging is left to the catalog: offset and limit pick the window of results inside the
		// folder.
		return catalog.browse(folderId, query, offset, limit);
	}

	public void close() {
		reader.close();
	}

	public native long count();

	public String extract(long id, String password, mobilebind.Operation operation)
			throws Exception {
		Catalog.Node node = catalog.get(id);
		// Folders and entries not marked extractable are refused before any folder is created.
		if (node.directory || !node.extractable) throw Texts.fail(Texts.ENTRY_INELIGIBLE);
		// A unique "extract-" folder per call keeps two extractions of the same name apart.
		File folder = Files.createTempDirectory(work.toPath(), "extract-").toFile();
		File target = new File(folder, node.name);
		try {
			Map<Catalog.Node, File> targets = new LinkedHashMap<>();
			targets.put(node, target);
			copy(targets, password, operation);
			// Only the file's path is returned; the enclosing folder stays for the caller.
			return target.getPath();
		} catch (Exception failure) {
			// Partial output is removed and the same exception is rethrown.
			Copier.delete(folder);
			throw failure;
		}
	}

	public String extractTree(String idsJSON, String baseName, String password, mobilebind.Operation operation)
			throws Exception {
		// idsJSON is a JSON array of node ids, for example "[5,9]"; an unknown id fails in
		// catalog.get.
		JSONArray ids = new JSONArray(idsJSON);
		List<Catalog.Node> chosen = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++) chosen.add(catalog.get(ids.getLong(i)));
		if (chosen.isEmpty()) throw Texts.fail(Texts.NO_EXTRACT_DATA);
		File folder = Files.createTempDirectory(work.toPath(), "extract-").toFile();
		File base = new File(folder, Mobilebind.inputName(baseName));
		try {
			Map<Catalog.Node, File> targets = new LinkedHashMap<>();
			int skipped = 0;
			for (Catalog.Node node : chosen) {
				// The root maps onto base itself rather than a child folder, so choosing the root
				// spreads the whole tree directly under base; place returns how many it skipped,
				// summed here.
				skipped += Copier.place(node, node == catalog.root ? base : new File(base, node.name), targets);
			}
			// base is created even if place made nothing, so the returned path always exists.
			if (!base.isDirectory() && !base.mkdirs()) throw Texts.fail(Texts.FOLDER_FAILED);
			copy(targets, password, operation);
			// For example {"path":".../extract-1/Photos","skipped":2}.
			return new JSONObject().put("path", base.getPath()).put("skipped", skipped).toString();
		} catch (Exception failure) {
			Copier.delete(folder);
			throw failure;
		}
	}

	/** Writes each node's data to its file; an encrypted one needs a password. */
	private void copy(Map<Catalog.Node, File> targets, String given, Operation operation) throws Exception {
		String key = given.isEmpty() ? password : given;
		long total = 0;
		for (Catalog.Node node : targets.keySet()) {
			// Checked for every node before any bytes are read, so a missing password fails fast
			// with nothing written.
			if (node.encrypted && key.isEmpty()) throw Texts.passwordRequired();
			// Negative sizes count as zero: sizes 100, -1 and 50 give a total of 150.
			total += Math.max(0, node.size);
		}
		Copier copier = new Copier(operation, total);
		// One Copier spans all nodes, so progress runs against the combined total; each node's
		// data goes to its own target file.
		reader.read(targets.keySet(), key, operation, false, (node, data) -> copier.copy(data, targets.get(node)));
	}

	public native String page(long offset, long limit)
			throws Exception;

	/**
	 * Test-reads every extractable file that the reader can check, discarding the data, and
	 * reports how many were checked and how many were skipped.
	 */
	public String verify(String given, mobilebind.Operation operation)
			throws Exception {
		String key = given.isEmpty() ? password : given;
		List<Catalog.Node> files = new ArrayList<>();
		Catalog.files(catalog.root, files);
		Set<Catalog.Node> wanted = new LinkedHashSet<>();
		long total = 0;
		int checked = 0;
		for (Catalog.Node node : files) {
			// Skipped entries add nothing to the total and are not read.
			if (!node.extractable || !reader.checkable(node)) continue;
			if (node.encrypted && key.isEmpty()) throw Texts.passwordRequired();
			wanted.add(node);
			total += Math.max(0, node.size);
			checked++;
		}
		Copier copier = new Copier(operation, total);
		reader.read(wanted, key, operation, true, (node, data) -> copier.copy(data, null));
		// With 10 files of which 3 are not checkable, this gives {"files":7,"skipped":3}.
		return new JSONObject().put("files", checked).put("skipped", files.size() - checked).toString();
	}

	/**
	 * Any two Archive proxies compare equal, and hashCode is one constant for all, which matches
	 * that.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Archive)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Archive").append("{");
		return b.append("}").toString();
	}
}

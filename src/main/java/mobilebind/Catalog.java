package mobilebind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** The entries of an open archive as a tree; an entry's id is its index, stable while it is open. */
final class Catalog {
	/** Most entries one archive may hold. */
	static final int MAX_ENTRIES = 1_000_000;

	static final class Node {
		final long id;
		final Node parent;
		final String name;
		final boolean directory;
		long size;
		boolean encrypted;
		boolean extractable = true;
		/** What the format's reader needs to find the entry again. */
		Object ref;
		final Map<String, Node> children = new LinkedHashMap<>();

		Node(long id, Node parent, String name, boolean directory) {
			this.id = id;
			this.parent = parent;
			this.name = name;
			this.directory = directory;
		}

		/** The path below the archive's root. */
		String path() {
			return parent == null || parent.parent == null ? name : parent.path() + "/" + name;
		}
	}

	private static final Comparator<Node> ORDER = Comparator.<Node, Boolean>comparing(n -> !n.directory)
			.thenComparing(n -> n.name, String.CASE_INSENSITIVE_ORDER)
			.thenComparingLong(n -> n.id);

	final Node root = new Node(Mobilebind.RootFolder, null, "", true);
	final List<Node> nodes = new ArrayList<>();
	/** Entries that can't be shown: unsafe paths, links, special files. */
	long ignored;

	/**
	 * Adds one entry by its path in the archive. An absolute path, a drive letter or a ".." part
	 * makes it unsafe, and it is only counted. Folders a path passes through are made as needed.
	 */
	Node add(String path, boolean directory, long size, boolean encrypted, Object ref) throws Exception {
		String clean = path.replace('\\', '/');
		if (clean.startsWith("/") || clean.matches("^[A-Za-z]:.*")) {
			ignored++;
			return null;
		}
		List<String> parts = new ArrayList<>();
		for (String part : clean.split("/")) {
			if (part.isEmpty() || part.equals(".")) continue;
			if (part.equals("..")) {
				ignored++;
				return null;
			}
			parts.add(part);
		}
		// "./" and the like name the root itself.
		if (parts.isEmpty()) {
			if (!directory) ignored++;
			return null;
		}
		Node folder = root;
		for (int i = 0; i < parts.size() - 1; i++) folder = child(folder, parts.get(i), true);
		String name = parts.get(parts.size() - 1);
		Node existing = folder.children.get(name);
		Node node = existing != null && existing.directory == directory ? existing : child(folder, name, directory);
		node.size = directory ? 0 : size;
		node.encrypted = encrypted;
		node.ref = ref;
		return node;
	}

	private Node child(Node folder, String name, boolean directory) throws Exception {
		Node existing = folder.children.get(name);
		if (existing != null && existing.directory == directory) return existing;
		if (nodes.size() >= MAX_ENTRIES) throw Texts.fail(Texts.CONTENTS_LIMIT);
		// A file and a folder of the same name: the later one replaces the earlier in the listing.
		Node node = new Node(nodes.size(), folder, name, directory);
		nodes.add(node);
		folder.children.put(name, node);
		return node;
	}

	Node get(long id) throws Exception {
		if (id == Mobilebind.RootFolder) return root;
		if (id < 0 || id >= nodes.size()) throw Texts.fail(Texts.LIST_FAILED);
		return nodes.get((int) id);
	}

	/** One page of a folder's children, or of the entries below it whose names hold [query]. */
	String browse(long folderId, String query, long offset, long limit) throws Exception {
		Node folder = get(folderId);
		if (!folder.directory) throw Texts.fail(Texts.LIST_FAILED);
		List<Node> found = new ArrayList<>();
		if (query.isEmpty()) {
			found.addAll(folder.children.values());
			found.sort(ORDER);
		} else {
			collect(folder, query.toLowerCase(Locale.ROOT), found);
		}
		JSONArray rows = new JSONArray();
		for (long i = Math.max(0, offset); i < found.size() && i < offset + limit; i++) {
			Node node = found.get((int) i);
			rows.put(new JSONObject()
					.put("id", node.id)
					.put("name", node.name)
					.put("size", node.size)
					.put("directory", node.directory)
					.put("encrypted", node.encrypted)
					.put("extractable", node.extractable));
		}
		return new JSONObject().put("rows", rows).put("total", found.size()).put("ignored", ignored).toString();
	}

	private static void collect(Node folder, String query, List<Node> found) {
		List<Node> children = new ArrayList<>(folder.children.values());
		children.sort(ORDER);
		for (Node child : children) {
			if (child.name.toLowerCase(Locale.ROOT).contains(query)) found.add(child);
			if (child.directory) collect(child, query, found);
		}
	}

	/** Every file at or below [node], in listing order. */
	static void files(Node node, Collection<Node> into) {
		if (!node.directory) {
			into.add(node);
			return;
		}
		List<Node> children = new ArrayList<>(node.children.values());
		children.sort(ORDER);
		for (Node child : children) files(child, into);
	}
}

package mobilebind;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Set;

/** Reads one archive format: lists its entries and hands out their data. */
abstract class Reader {
	interface Visitor {
		void visit(Catalog.Node node, InputStream data) throws Exception;
	}

	/** Fills [catalog]; [password] opens a format whose names are encrypted. */
	abstract void list(Catalog catalog, String password, Operation operation) throws Exception;

	/**
	 * Hands [visitor] the data of every node in [wanted], in the archive's order. With [whole] the
	 * rest of the data is read too, so that checksums over the whole stream are checked.
	 */
	abstract void read(Set<Catalog.Node> wanted, String password, Operation operation, boolean whole, Visitor visitor)
			throws Exception;

	/** Whether reading the node checks its data against a checksum. */
	abstract boolean checkable(Catalog.Node node);

	void close() {}

	/** The stream, with close() left to its owner. */
	static InputStream kept(InputStream data) {
		return new FilterInputStream(data) {
			@Override
			public void close() {}
		};
	}

	interface Opener {
		InputStream open() throws Exception;
	}

	/**
	 * Opens the node's data and runs the visitor on it; a read that fails is a wrong password where
	 * the node is encrypted, and damaged data otherwise.
	 */
	static void visit(Visitor visitor, Catalog.Node node, Opener opener) throws Exception {
		try (InputStream data = opener.open()) {
			visitor.visit(node, kept(data));
		} catch (InterruptedIOException stopped) {
			throw stopped;
		} catch (IOException damaged) {
			throw node.encrypted ? Texts.passwordRequired() : Texts.fail(Texts.CHECKSUM, node.name);
		}
	}
}

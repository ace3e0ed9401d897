// Stand-in for gomobile's Java runtime (go.Seq): the mobilebind engine is written in Java here, so
// there is no Go side to count references for. Only the members the mobilebind files call.
package go;

public final class Seq {
	private Seq() {}

	/** A Java object that stands for an engine object, named by its reference number. */
	public interface Proxy {
		int incRefnum();
	}

	/** Loads the runtime; nothing to load without a Go side. */
	public static void touch() {}

	/** Takes a reference on the engine side; the Java garbage collector keeps the object instead. */
	public static void incGoRef(int refnum, Proxy proxy) {}

	/** Registers a proxy for its reference number; the Java garbage collector keeps the object instead. */
	public static void trackGoRef(int refnum, Proxy proxy) {}
}

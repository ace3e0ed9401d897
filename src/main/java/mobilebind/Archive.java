package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class Archive implements Seq.Proxy {
	static {
		// Forces Mobilebind's static setup to run before any native method here is called.
		Mobilebind.touch();
	}

	private final int refnum;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps a Go object the native side already holds; the public constructor creates a new one.
	 */
	Archive(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public Archive() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	public native String browse(long offset, String childOffsetsJSON, long limit, long page, mobilebind.Operation callback)
			throws Exception;

	public native void close();

	public native long count();

	public native String extract(long id, String destination, mobilebind.Operation callback)
			throws Exception;

	public native String extractTree(String offsetsJSON, String destination, String createFormatsJSON, mobilebind.Operation callback)
			throws Exception;

	public native String page(long offset, long limit)
			throws Exception;

	public native String verify(String offsetsJSON, mobilebind.Operation callback)
			throws Exception;

	@Override
	public boolean equals(Object o) {
		// Any two Archive instances compare equal and hash to 1, whatever their refnum.
		if (o == null || !(o instanceof Archive)) {
			return false;
		}
		Archive that = (Archive) o;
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

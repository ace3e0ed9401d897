package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class Operation implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	private final int refnum;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Creates a new Go-side operation through __NewOperation and registers this proxy for it.
	 */
	public Operation() {
		this.refnum = __NewOperation();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __NewOperation();

	Operation(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public native long bytesDone();

	public native long bytesTotal();

	public native void cancel();

	public native boolean cancelled();

	public native void reportBytes(long done, long total);

	@Override
	public boolean equals(Object o) {
		// Equality ignores refnum: all Operation instances are equal and hash to 1.
		if (o == null || !(o instanceof Operation)) {
			return false;
		}
		Operation that = (Operation) o;
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Operation").append("{");
		return b.append("}").toString();
	}
}

package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class LANTransfer implements Seq.Proxy {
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
	 * Wraps an existing Go object by its refnum and registers this proxy for it; no new object is
	 * made.
	 */
	LANTransfer(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public LANTransfer() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	public native void cancel();

	public native boolean decide(boolean accept);

	public native void pause();

	public native String snapshot();

	public native boolean stopWaiting();

	@Override
	public boolean equals(Object o) {
		// All LANTransfer instances are equal with hash 1, so collections cannot tell them apart.
		if (o == null || !(o instanceof LANTransfer)) {
			return false;
		}
		LANTransfer that = (LANTransfer) o;
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("LANTransfer").append("{");
		return b.append("}").toString();
	}
}

/*
 * Carries progress and a cancel flag for one long task, shared between the worker that writes them
 * and the UI thread that polls them. An Operation is passed into extract, verify and build calls.
 */
package mobilebind;

import go.Seq;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Operation implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	private final int refnum;
	// Written by the worker, read by the UI thread.
	private final AtomicBoolean stopped = new AtomicBoolean();
	/**
	 * Volatile so the UI thread sees the latest counts without locking.
	 */
	private volatile long done;
	private volatile long total;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	public Operation() {
		this.refnum = __NewOperation();
		Seq.trackGoRef(refnum, this);
	}

	private static int __NewOperation() {
		// The handle comes from Refs.next, the same source used by the package's other Java-built
		// proxies.
		return Refs.next();
	}

	Operation(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public long bytesDone() {
		return done;
	}

	public long bytesTotal() {
		return total;
	}

	public void cancel() {
		// Only raises the flag; work stops once the worker checks cancelled().
		stopped.set(true);
	}

	public boolean cancelled() {
		return stopped.get();
	}

	public void reportBytes(long done, long total) {
		// total is written before done, so a reader that reads done and then total gets a total at
		// least as new as that done.
		this.total = total;
		this.done = done;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Operation)) {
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
		b.append("Operation").append("{");
		return b.append("}").toString();
	}
}

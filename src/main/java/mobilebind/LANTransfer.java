/*
 * Handle on one LAN send or receive; the Session that LAN.send or LAN.receive creates receives
 * cancel, decide and snapshot.
 */
package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class LANTransfer implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	private final int refnum;
	/**
	 * Null when built through the public constructor, so the forwarding methods need a transfer
	 * from LAN.
	 */
	Session session;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	LANTransfer(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public LANTransfer() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	public void cancel() {
		session.cancel();
	}

	/**
	 * Passes the user's accept or refuse choice to the session and returns what the session
	 * reports.
	 */
	public boolean decide(boolean accept) {
		return session.decide(accept);
	}

	public native void pause();

	public String snapshot() {
		return session.snapshot();
	}

	public native boolean stopWaiting();

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof LANTransfer)) {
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
		b.append("LANTransfer").append("{");
		return b.append("}").toString();
	}
}

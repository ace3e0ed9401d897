package mobilebind;

import go.Seq;

import java.util.Arrays;

/**
 * Proxy whose refnum names a Go-side object; every method below runs on that object.
 */
public final class LAN implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	private final int refnum;

	@Override
	public final int incRefnum() {
		// Adds a Go-side reference before the number is passed on, keeping the object alive past
		// this call.
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	LAN(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public LAN() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	public native String devices();

	public native String discover(String mode)
			throws Exception;

	public native void forget(String deviceID)
			throws Exception;

	public native boolean hasRelayPass();

	public native String inbox()
			throws Exception;

	public native void installRelayPass(byte[] data)
			throws Exception;

	public native mobilebind.LANDraft newDraft()
			throws Exception;

	public native mobilebind.LANTransfer receive(boolean encrypt, String recipientID)
			throws Exception;

	public native void registerPushToken(String deviceID)
			throws Exception;

	public native void removeReceived(String transferID)
			throws Exception;

	public native mobilebind.LANTransfer send(String deviceID, String draftHandle, String note, mobilebind.LANDraft sink)
			throws Exception;

	@Override
	public boolean equals(Object o) {
		// Equality ignores refnum: any two LAN instances are equal and hash to 1.
		if (o == null || !(o instanceof LAN)) {
			return false;
		}
		LAN that = (LAN) o;
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("LAN").append("{");
		return b.append("}").toString();
	}
}

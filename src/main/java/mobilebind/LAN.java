/*
 * Gives the app this device's local-network exchange, backed by a Station that openLAN sets.
 * Listing, inbox and removal calls pass straight to the station. newDraft and send work as a pair:
 * a draft fills a folder under the station, and send moves that folder into "outgoing" before
 * starting a Session. send and receive return a LANTransfer that holds their Session. Relay passes
 * are always refused.
 */
package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class LAN implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	/**
	 * Handle registered with Seq at construction.
	 */
	private final int refnum;
	/** This device's exchange data. */
	Station station;

	@Override
	public final int incRefnum() {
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

	/**
	 * A device list that cannot be read comes back as an empty JSON array instead of an exception.
	 */
	public String devices() {
		try {
			return station.listDevices();
		} catch (Exception unreadable) {
			return "[]";
		}
	}

	public String discover(String prefixes)
			throws Exception {
		return Discovery.discover(station, prefixes);
	}

	public void forget(String deviceID)
			throws Exception {
		station.forget(deviceID);
	}

	/** The relay is a paid licence, and no pass is ever valid here. */
	public boolean hasRelayPass() {
		return false;
	}

	public String inbox()
			throws Exception {
		return station.listInbox();
	}

	/** Every pass is refused: the licence check stays in force and nothing routes through a relay. */
	public void installRelayPass(byte[] data)
			throws Exception {
		throw Texts.fail(Texts.RELAY_LICENSE);
	}

	public mobilebind.LANDraft newDraft()
			throws Exception {
		LANDraft draft = new LANDraft(Refs.next());
		// A random UUID subfolder under "drafts" gives each draft its own folder.
		draft.folder = new java.io.File(station.folder, "drafts/" + java.util.UUID.randomUUID());
		// mkdirs returns false when the folder could not be made, and that is reported as
		// FOLDER_FAILED.
		if (!draft.folder.mkdirs()) throw Texts.fail(Texts.FOLDER_FAILED);
		return draft;
	}

	public mobilebind.LANTransfer receive(boolean encrypt, String prefixes)
			throws Exception {
		LANTransfer transfer = new LANTransfer(Refs.next());
		// The Session gets the station and prefixes and is held by the returned transfer.
		transfer.session = Session.receive(station, prefixes);
		return transfer;
	}

	public native void registerPushToken(String deviceID)
			throws Exception;

	public void removeReceived(String name)
			throws Exception {
		station.removeReceived(name);
	}

	/** Takes the draft's files over, so the caller may close the draft at once. */
	public mobilebind.LANTransfer send(String address, String peerId, String prefixes, mobilebind.LANDraft draft)
			throws Exception {
		// Without an address, the peer must already be known to the station; otherwise the send
		// fails as OFFLINE before anything moves.
		if (address.isEmpty() && station.device(peerId) == null) throw Texts.fail(Texts.OFFLINE);
		// An empty target tells the Session to reach the peer by peerId alone.
		String target = address.isEmpty() ? "" : Invite.normalize(address);
		java.io.File outgoing = new java.io.File(station.folder, "outgoing/" + java.util.UUID.randomUUID());
		// Makes sure "outgoing" exists; its result is not checked because a failed rename below
		// reports the problem.
		outgoing.getParentFile().mkdirs();
		// The folder is renamed rather than copied; if the rename fails, PREPARE_FAILED is thrown
		// and the draft stays where it was.
		if (!draft.folder.renameTo(outgoing)) throw Texts.fail(Texts.PREPARE_FAILED);
		LANTransfer transfer = new LANTransfer(Refs.next());
		transfer.session = Session.send(station, target, peerId, outgoing);
		return transfer;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof LAN)) {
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
		b.append("LAN").append("{");
		return b.append("}").toString();
	}
}

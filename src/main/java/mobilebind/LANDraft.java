/*
 * Stages the files for one LAN send in a folder that LAN.newDraft creates. add reserves a free
 * file name there and returns its path for the caller to fill, and close deletes the whole folder.
 */
package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class LANDraft implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	private final int refnum;
	/** Where the draft's files are filled. */
	java.io.File folder;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	LANDraft(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public LANDraft() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	public String add(String displayName)
			throws Exception {
		String name = Mobilebind.inputName(displayName);
		java.io.File file = new java.io.File(folder, name);
		// createNewFile is false when the name is taken, so "a.jpg" becomes "2 a.jpg", then "3
		// a.jpg", and so on; the file is created empty.
		for (int n = 2; !file.createNewFile(); n++) file = new java.io.File(folder, n + " " + name);
		return file.getPath();
	}

	public void close() {
		// Once LAN.send has moved the folder away, this path no longer holds the draft's files.
		Copier.delete(folder);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof LANDraft)) {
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
		b.append("LANDraft").append("{");
		return b.append("}").toString();
	}
}

/*
 * Handle on one archive-creation job, identified by its folder. addInput, buildArchive and abort
 * each pass that folder to Creator. Mobilebind.beginZip sets root, so a ZipJob from the public
 * constructor has no folder.
 */
package mobilebind;

import go.Seq;

import java.util.Arrays;

public final class ZipJob implements Seq.Proxy {
	static {
		Mobilebind.touch();
	}

	private final int refnum;
	/** The job's folder. */
	java.io.File root;

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	ZipJob(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public ZipJob() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public void abort()
			throws Exception {
		// Stops the job through Creator, using the same folder that beginZip registered.
		Creator.abort(root);
	}

	private static native int __New();

	public String addInput(String displayName)
			throws Exception {
		// Creator decides the staged name and returns what it reports for the new input.
		return Creator.add(root, displayName);
	}

	public native String build(String settingsJSON, String sourceSelectionJSON, mobilebind.Operation operation)
			throws Exception;

	public String buildArchive(String name, String formatId, String password, boolean hideNames, mobilebind.Operation operation)
			throws Exception {
		// Creator builds from the inputs staged under root with the given name, format, password
		// and name-hiding choice, reporting through operation.
		return Creator.build(root, name, formatId, password, hideNames, operation);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ZipJob)) {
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
		b.append("ZipJob").append("{");
		return b.append("}").toString();
	}
}

/*
 * Static entry points for the bindings, most of them delegating to Creator, Formats, Invite, Qr,
 * Session and Station. Loading the class runs its static block, which calls Seq.touch and then
 * _init. The other proxy classes call touch() from their own static blocks so this happens before
 * they are used. Archive creation uses a root folder: beginZip registers it and returns a ZipJob
 * holding it, and finishZip, recoverZip and the export calls pass that same folder to Creator.
 */
package mobilebind;

import go.Seq;

public abstract class Mobilebind {
	private Mobilebind() {}

	static {
		Seq.touch();
		_init();
	}

	private static void _init() {
		// The engine is Java: nothing to load.
	}

	/**
	 * Its empty body is enough: calling it forces the class to load and run its static block.
	 */
	public static void touch() {}

	public static mobilebind.ZipJob beginZip(String root)
			throws Exception {
		java.io.File folder = new java.io.File(root);
		// The folder is registered with Creator before the ZipJob that will use it is made.
		Creator.begin(folder);
		ZipJob job = new ZipJob(Refs.next());
		job.root = folder;
		return job;
	}

	public static void cancelZipExport(String root)
			throws Exception {
		Creator.cancelExport(new java.io.File(root));
	}

	public static String createFormats() {
		return Formats.creatable();
	}

	public static long createInputLimit(String format, boolean encrypted) {
		return Creator.inputLimit(format, encrypted);
	}

	public static long createTotalLimit(String format) {
		return Creator.totalLimit(format);
	}

	public static void finishZip(String root)
			throws Exception {
		Creator.finish(new java.io.File(root));
	}

	/** A safe file name for a staged volume: no path parts, the ending (format, volume) kept. */
	public static String inputName(String displayName) {
		// Drops everything up to the last '/' or '\', then replaces control characters and : * ? "
		// < > | with '_' and trims, so "C:\tmp\a:b.zip" becomes "a_b.zip".
		String name = displayName.substring(Math.max(displayName.lastIndexOf('/'), displayName.lastIndexOf('\\')) + 1)
				.replaceAll("[\\x00-\\x1f\\x7f:*?\"<>|]", "_").trim();
		// Keeps the last 200 characters so the ending survives: a 250-character name loses its
		// first 50.
		if (name.length() > 200) name = name.substring(name.length() - 200);
		// An empty result, "." or ".." becomes "archive".
		return name.isEmpty() || name.equals(".") || name.equals("..") ? "archive" : name;
	}

	public static String lanAddress(String text)
			throws Exception {
		return Invite.normalize(text);
	}

	public static long lanByteLimit() {
		return Session.BYTE_LIMIT;
	}

	public static long lanFileLimit() {
		return Session.FILE_LIMIT;
	}

	public static byte[] lanInvitePNG(String invite)
			throws Exception {
		return Qr.png(invite);
	}

	public static String lanReadInviteQR(String imagePath)
			throws Exception {
		return Qr.read(imagePath);
	}

	public static long lanqrLimit() {
		return Qr.IMAGE_LIMIT;
	}

	public static mobilebind.Operation newOperation() {
		return new Operation();
	}

	public static native mobilebind.Archive open(String path, mobilebind.Operation operation)
			throws Exception;

	public static mobilebind.LAN openLAN(String dataDirectory, String deviceName)
			throws Exception {
		LAN lan = new LAN(Refs.next());
		// The Station is built from the data directory and device name, and later LAN calls work
		// through it.
		lan.station = new Station(new java.io.File(dataDirectory), deviceName);
		return lan;
	}

	public static mobilebind.Archive openSet(String directory, String password, mobilebind.Operation operation)
			throws Exception {
		return Formats.open(new java.io.File(directory), password, operation);
	}

	public static String readFormats() {
		return Formats.readable();
	}

	/**
	 * The files to open as an archive for a received item: the item itself when it holds an
	 * archive (or always when [forced] is set), none for other files and folders.
	 */
	public static String receivedArchiveSources(String path, boolean forced) {
		java.io.File file = new java.io.File(path);
		// Only a regular file can qualify, so folders give an empty list even when forced is set.
		boolean archive = file.isFile() && (forced || Formats.known(file));
		// For example ["/data/x.zip"], or [] when nothing qualifies.
		return new org.json.JSONArray(archive ? java.util.List.of(file.getPath()) : java.util.List.of()).toString();
	}

	public static String recoverZip(String root)
			throws Exception {
		return Creator.recover(new java.io.File(root));
	}

	public static void startZipExport(String root)
			throws Exception {
		Creator.startExport(new java.io.File(root));
	}

	public static long volumeLimit() {
		return 64;
	}

	public static native long zipInputLimit(boolean encrypted);

	public static long zipInputsLimit() {
		return Creator.INPUTS;
	}

	/**
	 * The id -1 stands for the root folder.
	 */
	public static final long RootFolder = -1L;
}

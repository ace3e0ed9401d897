package mobilebind;

import go.Seq;

/**
 * Holds static entry points only; the private constructor means it is never instantiated.
 */
public abstract class Mobilebind {
	private Mobilebind() {}

	static {
		// Runs Seq's setup first so the native side is ready before _init, the first native call
		// here.
		Seq.touch();
		_init();
	}

	private static void _init() {
		// The engine is Java: nothing to load.
	}

	/**
	 * Empty; calling it only forces this class's static block to run, once per class loader.
	 */
	public static void touch() {}

	/**
	 * Calls marked throws Exception can fail on the native side; the rest declare no checked
	 * failure.
	 */
	public static mobilebind.ZipJob beginZip(String registryJSON)
			throws Exception {
		java.io.File root = new java.io.File(registryJSON);
		Creator.begin(root);
		ZipJob job = new ZipJob(Refs.next());
		job.root = root;
		return job;
	}

	public static void cancelZipExport(String registryJSON)
			throws Exception {
		Creator.cancelExport(new java.io.File(registryJSON));
	}

	public static String createFormats() {
		return Formats.creatable();
	}

	public static long createInputLimit(String platform, boolean ipad) {
		return Creator.inputLimit(platform, ipad);
	}

	public static long createTotalLimit(String platform) {
		return Creator.totalLimit(platform);
	}

	public static void finishZip(String registryJSON)
			throws Exception {
		Creator.finish(new java.io.File(registryJSON));
	}

	/** A safe file name for a staged volume: no path parts, the ending (format, volume) kept. */
	public static String inputName(String uri) {
		String name = uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\')) + 1)
				.replaceAll("[\\x00-\\x1f\\x7f:*?\"<>|]", "_").trim();
		if (name.length() > 200) name = name.substring(name.length() - 200);
		return name.isEmpty() || name.equals(".") || name.equals("..") ? "archive" : name;
	}

	public static String lanAddress(String name)
			throws Exception {
		return Invite.normalize(name);
	}

	public static long lanByteLimit() {
		return Session.BYTE_LIMIT;
	}

	public static long lanFileLimit() {
		return Session.FILE_LIMIT;
	}

	public static byte[] lanInvitePNG(String payload)
			throws Exception {
		return Qr.png(payload);
	}

	public static String lanReadInviteQR(String pngPayload)
			throws Exception {
		return Qr.read(pngPayload);
	}

	public static long lanqrLimit() {
		return Qr.IMAGE_LIMIT;
	}

	public static mobilebind.Operation newOperation() {
		return new Operation();
	}

	public static native mobilebind.Archive open(String path, mobilebind.Operation callback)
			throws Exception;

	public static mobilebind.LAN openLAN(String dataDirectory, String capabilities)
			throws Exception {
		LAN lan = new LAN(Refs.next());
		lan.station = new Station(new java.io.File(dataDirectory), capabilities);
		return lan;
	}

	public static mobilebind.Archive openSet(String file, String imageMode, mobilebind.Operation callback)
			throws Exception {
		return Formats.open(new java.io.File(file), imageMode, callback);
	}

	public static String readFormats() {
		return Formats.readable();
	}

	/**
	 * The files to open as an archive for a received item: the item itself when it holds an
	 * archive (or always when [requestSuffix] forces it), none for other files and folders.
	 */
	public static String receivedArchiveSources(String directory, boolean requestSuffix) {
		java.io.File file = new java.io.File(directory);
		boolean archive = file.isFile() && (requestSuffix || Formats.known(file));
		return new org.json.JSONArray(archive ? java.util.List.of(file.getPath()) : java.util.List.of()).toString();
	}

	public static String recoverZip(String registryJSON)
			throws Exception {
		return Creator.recover(new java.io.File(registryJSON));
	}

	public static void startZipExport(String registryJSON)
			throws Exception {
		Creator.startExport(new java.io.File(registryJSON));
	}

	public static long volumeLimit() {
		return 64;
	}

	public static native long zipInputLimit(boolean ipad);

	public static long zipInputsLimit() {
		return Creator.INPUTS;
	}

	public static final long RootFolder = -1L;
}

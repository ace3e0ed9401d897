package mobilebind;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An archive job in its folder, kept across restarts: inputs/ holds the copied inputs, a finished
 * archive sits in the folder itself (its name in .finished), and the markers .building and
 * .exporting tell what was under way when the app stopped.
 */
final class Creator {
	static final long INPUTS = 500;
	private static final long GIB = 1L << 30;

	private Creator() {}

	static File inputs(File root) {
		return new File(root, "inputs");
	}

	private static File marker(File root, String name) {
		return new File(root, name);
	}

	/** The finished archive, or null. */
	static File finished(File root) throws IOException {
		File record = marker(root, ".finished");
		if (!record.isFile()) return null;
		File archive = new File(root, new String(Files.readAllBytes(record.toPath()), "UTF-8"));
		return archive.isFile() ? archive : null;
	}

	static JSONObject format(String id) throws Exception {
		JSONArray formats = new JSONArray(Formats.creatable());
		for (int i = 0; i < formats.length(); i++) {
			if (formats.getJSONObject(i).getString("id").equals(id)) return formats.getJSONObject(i);
		}
		throw Texts.fail(Texts.CHOOSE_FORMAT);
	}

	static long inputLimit(String format, boolean encrypted) {
		return format.equals("zip") || format.equals("7z") ? 4 * GIB : 8 * GIB;
	}

	static long totalLimit(String format) {
		return 16 * GIB;
	}

	static void begin(File root) throws Exception {
		if (finished(root) != null) throw Texts.fail(Texts.SAVE_FIRST);
		Copier.delete(inputs(root));
		if (!inputs(root).mkdirs()) throw Texts.fail(Texts.FOLDER_FAILED);
	}

	/** A new empty file for one input; a name already taken gets a number. */
	static String add(File root, String displayName) throws Exception {
		String name = Mobilebind.inputName(displayName);
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ending = dot > 0 ? name.substring(dot) : "";
		File file = new File(inputs(root), name);
		for (int n = 2; !file.createNewFile(); n++) file = new File(inputs(root), stem + " (" + n + ")" + ending);
		return file.getPath();
	}

	static String build(File root, String name, String formatId, String password, boolean hideNames, Operation operation)
			throws Exception {
		JSONObject format = format(formatId);
		if (!password.isEmpty() && !format.getBoolean("password")) throw Texts.fail(Texts.PASSWORD_FORMAT);
		if (hideNames && !format.getBoolean("hideNames")) throw Texts.fail(Texts.HIDE_NAMES);
		if (finished(root) != null) throw Texts.fail(Texts.SAVE_FIRST);
		File[] listed = inputs(root).listFiles();
		if (listed == null || listed.length == 0) throw Texts.fail(Texts.CHOOSE_INPUTS);
		Arrays.sort(listed);
		List<File> files = new ArrayList<>(Arrays.asList(listed));
		long total = 0;
		for (File file : files) total += file.length();
		File output = new File(root, Mobilebind.inputName(name + "." + format.getString("ext")));
		File part = new File(root, output.getName() + ".part");
		File building = marker(root, ".building");
		building.createNewFile();
		try {
			Copier copier = new Copier(operation, total);
			switch (formatId) {
				case "zip": zip(files, part, password, copier); break;
				case "7z": sevenZ(files, part, copier); break;
				default: tar(files, part, formatId.equals("tar.gz"), copier); break;
			}
			Files.move(part.toPath(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Files.write(marker(root, ".finished").toPath(), output.getName().getBytes("UTF-8"));
			return output.getPath();
		} catch (InterruptedIOException stopped) {
			throw stopped;
		} catch (IOException unwritable) {
			throw Texts.fail(Texts.SPACE);
		} finally {
			part.delete();
			building.delete();
		}
	}

	private static void zip(List<File> files, File part, String password, Copier copier) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part), password.isEmpty() ? null : password.toCharArray())) {
			for (File file : files) {
				ZipParameters parameters = new ZipParameters();
				parameters.setFileNameInZip(file.getName());
				if (!password.isEmpty()) {
					parameters.setEncryptFiles(true);
					parameters.setEncryptionMethod(EncryptionMethod.AES);
					parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
				}
				out.putNextEntry(parameters);
				copier.pour(file, out);
				out.closeEntry();
			}
		}
	}

	private static void sevenZ(List<File> files, File part, Copier copier) throws Exception {
		try (SevenZOutputFile out = new SevenZOutputFile(part)) {
			for (File file : files) {
				SevenZArchiveEntry entry = out.createArchiveEntry(file, file.getName());
				out.putArchiveEntry(entry);
				copier.pour(file, new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						out.write(b);
					}

					@Override
					public void write(byte[] buffer, int offset, int length) throws IOException {
						out.write(buffer, offset, length);
					}
				});
				out.closeArchiveEntry();
			}
		}
	}

	private static void tar(List<File> files, File part, boolean gzip, Copier copier) throws Exception {
		OutputStream sink = new BufferedOutputStream(new FileOutputStream(part));
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(sink) : sink)) {
			out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			for (File file : files) {
				out.putArchiveEntry(new TarArchiveEntry(file, file.getName()));
				copier.pour(file, out);
				out.closeArchiveEntry();
			}
		}
	}

	/** Drops the inputs and any unfinished output; a finished archive stays. */
	static void abort(File root) {
		Copier.delete(inputs(root));
		File[] parts = root.listFiles((dir, name) -> name.endsWith(".part"));
		if (parts != null) for (File part : parts) part.delete();
	}

	static String recover(File root) throws Exception {
		boolean interrupted = marker(root, ".building").delete();
		if (interrupted) abort(root);
		File archive = finished(root);
		return new JSONObject()
				.put("path", archive == null ? "" : archive.getPath())
				.put("status", interrupted ? "interrupted" : "")
				.put("exportInterrupted", archive != null && marker(root, ".exporting").isFile())
				.toString();
	}

	static void startExport(File root) throws Exception {
		if (finished(root) == null) throw Texts.fail(Texts.NO_EXTRACT_DATA);
		marker(root, ".exporting").createNewFile();
	}

	static void cancelExport(File root) {
		marker(root, ".exporting").delete();
	}

	static void finish(File root) throws IOException {
		File archive = finished(root);
		if (archive != null) archive.delete();
		marker(root, ".finished").delete();
		marker(root, ".exporting").delete();
	}
}

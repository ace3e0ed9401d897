/*
 * Builds a zip, 7z, tar or tar.gz archive from files copied into a job folder's inputs/, and
 * tracks the job with marker files so a restart can tell what was under way. begin empties
 * inputs/, add gives one new empty file per input for the caller to fill, and build fails when
 * there are none. build writes a .part file through a Copier, which reports progress and checks
 * for cancellation, then renames it and records its name in .finished. recover clears an
 * interrupted build, and startExport, cancelExport and finish follow the finished archive out; a
 * 7z with hidden names gets its header rewritten in place.
 */
package mobilebind;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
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
	/** 7zAES's key rounds for hidden names, as a power of two: written into the coder and used for the key. */
	private static final int CYCLES = 19;
	/**
	 * One binary gigabyte, 2^30 bytes, the unit of both limits.
	 */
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
		// The marker holds the archive's file name in UTF-8, relative to root; a record whose
		// archive is gone counts as no finished archive.
		File record = marker(root, ".finished");
		if (!record.isFile()) return null;
		File archive = new File(root, new String(Files.readAllBytes(record.toPath()), "UTF-8"));
		return archive.isFile() ? archive : null;
	}

	/**
	 * Linear search of the creatable list by id; an unlisted id fails as CHOOSE_FORMAT, so build
	 * rejects it before touching any file.
	 */
	static JSONObject format(String id) throws Exception {
		JSONArray formats = new JSONArray(Formats.creatable());
		for (int i = 0; i < formats.length(); i++) {
			if (formats.getJSONObject(i).getString("id").equals(id)) return formats.getJSONObject(i);
		}
		throw Texts.fail(Texts.CHOOSE_FORMAT);
	}

	/**
	 * Per input: 4 GiB for zip and 7z, 8 GiB for the tar formats.
	 */
	static long inputLimit(String format, boolean encrypted) {
		return format.equals("zip") || format.equals("7z") ? 4 * GIB : 8 * GIB;
	}

	static long totalLimit(String format) {
		return 16 * GIB;
	}

	static void begin(File root) throws Exception {
		// A finished archive not yet cleared by finish blocks a new job.
		if (finished(root) != null) throw Texts.fail(Texts.SAVE_FIRST);
		// Deleting and then recreating leaves inputs/ empty; if anything kept the folder alive,
		// mkdirs returns false and this fails as FOLDER_FAILED.
		Copier.delete(inputs(root));
		if (!inputs(root).mkdirs()) throw Texts.fail(Texts.FOLDER_FAILED);
		// Copying the inputs is part of the build: a restart before abort() reports it interrupted.
		marker(root, ".building").createNewFile();
	}

	/** A new empty file for one input; a name already taken gets a number. */
	static String add(File root, String displayName) throws Exception {
		// createNewFile creates only when the name is free, so the loop stops at the first free
		// one: with "report.txt" taken it tries "report (2).txt", then "report (3).txt"; a name
		// whose only dot is its first character, like ".notes", is all stem and becomes ".notes
		// (2)".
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
		// All checks come before any file is written, so a refused build leaves the folder as it
		// was.
		if (!password.isEmpty() && !format.getBoolean("password")) throw Texts.fail(Texts.PASSWORD_FORMAT);
		if (hideNames && !format.getBoolean("hideNames")) throw Texts.fail(Texts.HIDE_NAMES);
		if (finished(root) != null) throw Texts.fail(Texts.SAVE_FIRST);
		File[] listed = inputs(root).listFiles();
		if (listed == null || listed.length == 0) throw Texts.fail(Texts.CHOOSE_INPUTS);
		// Sorting by path fixes the order of entries in the archive, whatever order listFiles
		// gave.
		Arrays.sort(listed);
		List<File> files = new ArrayList<>(Arrays.asList(listed));
		long total = 0;
		// The summed input sizes are the total the Copier reports progress against, from 0 up.
		for (File file : files) total += file.length();
		File output = new File(root, Mobilebind.inputName(name + "." + format.getString("ext")));
		// Output is written under name.part first, so the final name only ever appears for a
		// complete archive.
		File part = new File(root, output.getName() + ".part");
		File building = marker(root, ".building");
		// Harmless when begin already made the marker; it stays for the whole write, so a restart
		// mid-build shows as interrupted.
		building.createNewFile();
		try {
			Copier copier = new Copier(operation, total);
			switch (formatId) {
				case "zip": zip(files, part, password, copier); break;
				case "7z": sevenZ(files, part, password, hideNames, copier); break;
				default: tar(files, part, formatId.equals("tar.gz"), copier); break;
			}
			// .finished is written only after the rename, so the record names a complete file;
			// REPLACE_EXISTING lets a leftover file of the same name give way.
			Files.move(part.toPath(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Files.write(marker(root, ".finished").toPath(), output.getName().getBytes("UTF-8"));
			return output.getPath();
		} catch (InterruptedIOException stopped) {
			throw stopped;
		} catch (IOException unwritable) {
			throw Texts.fail(Texts.SPACE);
		} finally {
			// After a successful rename the .part no longer exists; after a failure this drops the
			// partial output. The marker goes either way, so recover sees no interruption once
			// build has returned or thrown.
			part.delete();
			building.delete();
		}
	}

	private static void zip(List<File> files, File part, String password, Copier copier) throws Exception {
		// A null password gives an unencrypted zip.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part), password.isEmpty() ? null : password.toCharArray())) {
			for (File file : files) {
				ZipParameters parameters = new ZipParameters();
				// Entries are flat, named by the input's file name alone.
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

	private static void sevenZ(List<File> files, File part, String password, boolean hideNames, Copier copier) throws Exception {
		try (SevenZOutputFile out = new SevenZOutputFile(part, password.isEmpty() ? null : password.toCharArray())) {
			for (File file : files) {
				SevenZArchiveEntry entry = out.createArchiveEntry(file, file.getName());
				out.putArchiveEntry(entry);
				// SevenZOutputFile is not an OutputStream, so this adapter forwards both write
				// forms for Copier.pour; it has no close, leaving that to the try block.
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
		// Runs only after the try has closed out, since Commons Compress writes the plain header
		// on close.
		if (hideNames) hideNames(part, password);
	}

	/**
	 * Commons Compress writes a 7z's header plainly; this stores it in its place as an encoded header
	 * whose one coder is 7zAES, so the names need the password too.
	 */
	private static void hideNames(File part, String password) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
			// The 32-byte start header: the start-header CRC at 8 covers bytes 12 to 31, then the
			// next header's offset from byte 32 at 12, its size at 20 and its CRC at 28, all
			// little-endian.
			byte[] start = new byte[32];
			file.readFully(start);
			ByteBuffer fields = ByteBuffer.wrap(start).order(ByteOrder.LITTLE_ENDIAN);
			long offset = fields.getLong(12);
			byte[] header = new byte[(int) fields.getLong(20)];
			file.seek(32 + offset);
			file.readFully(header);
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			// With NoPadding the header is zero-padded to a multiple of 16, so a 100-byte header
			// seals to 112 bytes; the unpack size written below stays 100, so the padding is
			// dropped on reading.
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sevenZKey(password, CYCLES), "AES"), new IvParameterSpec(iv));
			byte[] sealed = aes.doFinal(Arrays.copyOf(header, (header.length + 15) / 16 * 16));
			ByteArrayOutputStream encoded = new ByteArrayOutputStream();
			// kEncodedHeader, kPackInfo: the sealed stream where the plain header was.
			encoded.write(new byte[] {0x17, 0x06});
			// The pack position counts from byte 32, and the sealed bytes are written exactly at
			// 32 + offset, where the plain header was.
			number(encoded, offset);
			// One pack stream, then kSize.
			encoded.write(new byte[] {1, 0x09});
			number(encoded, sealed.length);
			// kEnd, kUnpackInfo, kFolder: one folder, one coder 06 F1 07 01 with its properties
			// (2^CYCLES rounds, no salt, a 16-byte IV).
			encoded.write(new byte[] {0x00, 0x07, 0x0B, 1, 0, 1, 0x24, 0x06, (byte) 0xF1, 0x07, 0x01, 18, CYCLES | 0x40, 0x0F});
			// Coder properties: CYCLES | 0x40 marks an IV, and 0x0F is the IV size minus one, so
			// 16 bytes follow; 18 = 2 + 16 property bytes.
			encoded.write(iv);
			// kCodersUnpackSize: the unpadded header length.
			encoded.write(0x0C);
			number(encoded, header.length);
			// kCRC of the plain header, then the ends of the unpack info and the streams info.
			encoded.write(new byte[] {0x0A, 1});
			encoded.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc(header, 0, header.length)).array());
			encoded.write(new byte[] {0x00, 0x00});
			byte[] next = encoded.toByteArray();
			// The sealed stream replaces the plain header in place and is at least as long; the
			// encoded header follows it.
			file.seek(32 + offset);
			file.write(sealed);
			file.write(next);
			file.setLength(file.getFilePointer());
			// fields wraps start, so these puts change start itself; the start-header CRC is
			// computed only afterwards because it covers the three fields just changed.
			fields.putLong(12, offset + sealed.length).putLong(20, next.length).putInt(28, crc(next, 0, next.length));
			fields.putInt(8, crc(start, 12, 20));
			file.seek(0);
			file.write(start);
		}
	}

	/** 7zAES's key: SHA-256 over 2^cycles rounds of the UTF-16LE password and a 64-bit counter. */
	private static byte[] sevenZKey(String password, int cycles) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] secret = password.getBytes(StandardCharsets.UTF_16LE);
		byte[] counter = new byte[8];
		// With CYCLES 19 this is 524288 rounds.
		for (long round = 0; round < 1L << cycles; round++) {
			sha.update(secret);
			sha.update(counter);
			// The counter is little-endian: byte 0 is incremented and the carry moves on only when
			// a byte wraps to zero, so FF 00 becomes 00 01.
			for (int i = 0; i < 8 && ++counter[i] == 0; i++) {}
		}
		return sha.digest();
	}

	/** A 7z NUMBER: a first byte whose leading ones count the little-endian bytes that follow. */
	private static void number(ByteArrayOutputStream out, long value) {
		// For 300: at i=0, 300 is not below 128, so bit 0x80 is set; at i=1, 300 is below 16384,
		// so the high part 300 >>> 8 = 1 joins it, giving 0x81; then one byte 0x2C follows. A
		// value below 128 is a single byte.
		int first = 0;
		int mask = 0x80;
		int i;
		for (i = 0; i < 8; i++) {
			if (value < 1L << (7 * (i + 1))) {
				first |= (int) (value >>> (8 * i));
				break;
			}
			first |= mask;
			mask >>>= 1;
		}
		out.write(first);
		// i is now the count of low bytes to write after the first.
		for (; i > 0; i--, value >>>= 8) out.write((int) value & 0xFF);
	}

	private static int crc(byte[] data, int from, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, from, length);
		// The low 32 bits as a signed int; putInt writes the same four bytes.
		return (int) crc.getValue();
	}

	private static void tar(List<File> files, File part, boolean gzip, Copier copier) throws Exception {
		// The stream is buffered; closing the tar stream also closes the gzip stream and the file
		// beneath it.
		OutputStream sink = new BufferedOutputStream(new FileOutputStream(part));
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(sink) : sink)) {
			// POSIX modes write PAX records for names too long for the classic field and for sizes
			// past it, such as the 8 GiB inputs the limit allows.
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
		// Runs whether or not the build got far.
		Copier.delete(inputs(root));
		marker(root, ".building").delete();
		// Only .part files go; a finished archive and its .finished record stay.
		File[] parts = root.listFiles((dir, name) -> name.endsWith(".part"));
		if (parts != null) for (File part : parts) part.delete();
	}

	static String recover(File root) throws Exception {
		// delete returns true only when the marker existed, so only a build that neither finished
		// nor failed through build's finally counts as interrupted.
		boolean interrupted = marker(root, ".building").delete();
		if (interrupted) abort(root);
		File archive = finished(root);
		// path is empty with no finished archive, and status is "interrupted" only when the marker
		// was found.
		return new JSONObject()
				.put("path", archive == null ? "" : archive.getPath())
				.put("status", interrupted ? "interrupted" : "")
				.put("exportInterrupted", archive != null && marker(root, ".exporting").isFile())
				.toString();
	}

	static void startExport(File root) throws Exception {
		// Export needs a finished archive, and recover reports an interrupted export only while
		// that archive still exists.
		if (finished(root) == null) throw Texts.fail(Texts.NO_EXTRACT_DATA);
		marker(root, ".exporting").createNewFile();
	}

	static void cancelExport(File root) {
		marker(root, ".exporting").delete();
	}

	static void finish(File root) throws IOException {
		// Deletes the archive file itself along with both markers.
		File archive = finished(root);
		if (archive != null) archive.delete();
		marker(root, ".finished").delete();
		marker(root, ".exporting").delete();
	}
}

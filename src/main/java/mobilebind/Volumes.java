package mobilebind;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.compress.utils.MultiReadOnlySeekableByteChannel;

/**
 * The files of one staged archive: a single file, or the volumes of a split set in order, either
 * numbered (name.7z.001, name.7z.002, …) or zip's (name.z01, name.z02, …, name.zip).
 */
final class Volumes {
	private static final Pattern NUMBERED = Pattern.compile("(.+)\\.(\\d{3})");
	private static final Pattern ZIP_PART = Pattern.compile("(?i)(.+)\\.z(\\d{2})");
	private static final Pattern ZIP_LAST = Pattern.compile("(?i)(.+)\\.zip");

	final List<File> files;
	/** The .zip of zip's own split sets (and a lone file), which the zip reader opens. */
	final File last;
	private final String base;

	private Volumes(List<File> files, String base) {
		this.files = files;
		this.last = files.get(files.size() - 1);
		this.base = base;
	}

	static Volumes of(File directory) throws Exception {
		File[] listed = directory.listFiles(File::isFile);
		if (listed == null || listed.length == 0) throw Texts.fail(Texts.OPEN_INVALID);
		Arrays.sort(listed);
		Matcher numbered = NUMBERED.matcher(listed[0].getName());
		if (numbered.matches()) return numbered(listed, numbered.group(1));
		if (listed.length == 1) return new Volumes(List.of(listed), listed[0].getName());
		Matcher zip = ZIP_PART.matcher(listed[0].getName());
		if (!zip.matches()) throw Texts.fail(Texts.MIXED_VOLUMES);
		String base = zip.group(1);
		List<File> parts = new ArrayList<>();
		File last = null;
		for (File file : listed) {
			Matcher part = ZIP_PART.matcher(file.getName());
			Matcher end = ZIP_LAST.matcher(file.getName());
			if (part.matches() && part.group(1).equals(base)) parts.add(file);
			else if (end.matches() && end.group(1).equals(base) && last == null) last = file;
			else throw Texts.fail(Texts.MIXED_VOLUMES);
		}
		for (int i = 0; i < parts.size(); i++) {
			int number = Integer.parseInt(ZIP_PART.matcher(parts.get(i).getName()).replaceFirst("$2"));
			if (number != i + 1) throw Texts.fail(Texts.MISSING_VOLUME_NAMED, String.format(Locale.ROOT, "%s.z%02d", base, i + 1));
		}
		if (last == null) throw Texts.fail(Texts.MISSING_VOLUME_NAMED, base + ".zip");
		parts.add(last);
		return new Volumes(parts, last.getName());
	}

	private static Volumes numbered(File[] listed, String base) throws Exception {
		for (int i = 0; i < listed.length; i++) {
			Matcher matcher = NUMBERED.matcher(listed[i].getName());
			if (!matcher.matches() || !matcher.group(1).equals(base)) throw Texts.fail(Texts.MIXED_VOLUMES);
			if (Integer.parseInt(matcher.group(2)) != i + 1) {
				throw Texts.fail(Texts.MISSING_VOLUME_NAMED, String.format(Locale.ROOT, "%s.%03d", base, i + 1));
			}
		}
		return new Volumes(List.of(listed), base);
	}

	/** The name of the whole set: the file's own, or the volumes' without their number. */
	String baseName() {
		return base;
	}

	boolean split() {
		return files.size() > 1;
	}

	SeekableByteChannel channel() throws IOException {
		if (files.size() == 1) return Files.newByteChannel(last.toPath());
		return MultiReadOnlySeekableByteChannel.forFiles(files.toArray(new File[0]));
	}

	InputStream stream() throws IOException {
		return Channels.newInputStream(channel());
	}

	/** The first bytes of the set, to tell its format. */
	byte[] head(int length) throws IOException {
		try (SeekableByteChannel channel = channel()) {
			ByteBuffer buffer = ByteBuffer.allocate(length);
			while (buffer.hasRemaining() && channel.read(buffer) > 0) {
				// Reads until the buffer is full or the data ends.
			}
			return Arrays.copyOf(buffer.array(), buffer.position());
		}
	}
}

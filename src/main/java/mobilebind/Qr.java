/*
 * Turns an invite into a QR code image as PNG bytes, and reads an invite back from a saved picture
 * of one. png normalizes the invite, encodes it at its smallest size, then draws each cell as an 8
 * by 8 block inside a 4-cell white border. read checks the file size, decodes the image with
 * Android's bitmap loader, binarizes its pixels for the QR reader and normalizes the text, giving
 * each kind of failure its own message.
 */
package mobilebind;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** Invites as QR codes: drawn as PNG for the receiver to show, read back from a PNG or JPEG. */
final class Qr {
	/**
	 * Files above 8 << 20 = 8,388,608 bytes are refused before decoding.
	 */
	static final long IMAGE_LIMIT = 8L << 20;
	private static final int SCALE = 8;
	private static final int MARGIN = 4;

	private Qr() {}

	static byte[] png(String invite) throws Exception {
		// A requested width and height of 0 make the writer return one matrix cell per module, so
		// the scaling is done below.
		BitMatrix matrix = new QRCodeWriter().encode(Invite.normalize(invite), BarcodeFormat.QR_CODE, 0, 0);
		// Example: a 25-cell matrix gives (25 + 2 * 4) * 8 = 264 pixels per side.
		int size = (matrix.getWidth() + 2 * MARGIN) * SCALE;
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Pixel (x, y) maps to cell (x / 8 - 4, y / 8 - 4); pixel x = 40 falls in column
				// 1, and x below 32 is border.
				int column = x / SCALE - MARGIN;
				int row = y / SCALE - MARGIN;
				// The bounds checks keep matrix.get inside the matrix; every pixel outside it is
				// white.
				boolean dark = column >= 0 && row >= 0 && column < matrix.getWidth() && row < matrix.getHeight() && matrix.get(column, row);
				pixels[y * size + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap image = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static String read(String path) throws Exception {
		File file = new File(path);
		// Checked before decoding so an oversized file is never loaded; a missing file has length
		// 0 and fails at decodeFile, which returns null for anything it can't read.
		if (file.length() > IMAGE_LIMIT) throw Texts.fail(Texts.QR_FILE);
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null) throw Texts.fail(Texts.QR_FILE);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		String text;
		try {
			// A ReaderException covers no code found as well as a code that fails its checksum or
			// format.
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException none) {
			throw Texts.fail(Texts.QR_MISSING);
		}
		// A readable code that is not an invite gets its own message, apart from a picture with no
		// code.
		try {
			return Invite.normalize(text);
		} catch (Exception notAnInvite) {
			throw Texts.fail(Texts.INVITE_INVALID);
		}
	}
}

package app.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Turns an image (the receipt logo) into what an ESC/POS printer prints: scaled to a width in
 * printer dots, framed with white, and encoded as a raster bit image command.
 */
public class PrinterImageEncoder {

    private PrinterImageEncoder() {
    }

    /**
     * Scales the image to the given width in dots, keeping its aspect ratio.
     */
    public static Bitmap scale(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Adds a white margin of the given number of dots on every side; transparent parts become
     * white too.
     */
    public static Bitmap pad(Bitmap bitmap, int padding) {
        Bitmap padded = Bitmap.createBitmap(bitmap.getWidth() + padding * 2, bitmap.getHeight() + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, padding, padding, null);
        return padded;
    }

    /**
     * Encodes the image as "GS v 0" (print raster bit image, normal size): eight dots a byte,
     * most significant bit on the left, a dot printed where the pixel is dark and not
     * transparent. The width is rounded up to whole bytes with blank dots.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0x00);
        out.write(bytesPerRow & 0xFF);
        out.write((bytesPerRow >> 8) & 0xFF);
        out.write(height & 0xFF);
        out.write((height >> 8) & 0xFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && isDark(row[x])) {
                        value |= 0x80 >> bit;
                    }
                }
                out.write(value);
            }
        }
        return out.toByteArray();
    }

    private static boolean isDark(int pixel) {
        if (Color.alpha(pixel) < 128) {
            return false;
        }
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return luminance < 128;
    }
}

/*
 * Makes the image in one pass of onCreate and always finishes without showing a layout. A Base64
 * image goes through decodeBase64Image, saveImage and shareImage. A receipt goes through
 * drawReceipt and saveImage, and its content address goes back to the caller as the result.
 * drawReceipt first turns every text into a list of measured Line entries with addCentered, wrap
 * and dashes. It then sums their heights to size the bitmap, and paints them top to bottom in a
 * second loop that must advance by the same amounts.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.net.ToastHelper;
import models.Transaction;

/**
 * Makes a shareable PNG image, without a screen of its own. With the extra "data" (a
 * transaction receipt) it draws the receipt with the extras "header", "footer", "harga" (the
 * price put in place of "{HARGA}") and "print_logo", saves it as "file_name" and returns its
 * content address as the result extra "image_uri". With the extra "base64img" (an image a site
 * page hands over) it saves that image and offers it to share at once.
 */
public class ShareActivity extends BaseActivity {

    /** Receipt width in pixels, the dots of an 80 mm printer. */
    private static final int WIDTH = 576;
    /**
     * Space on the left, right, top and bottom of the receipt, and also the gap under the logo.
     */
    private static final int MARGIN = 24;
    /**
     * Base text size in pixels. The title is 1.4 times this (30.8), and the code is 1.5 times (33)
     * for "2h" or 2 times (44) for "2wh".
     */
    private static final float TEXT_SIZE = 22f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String base64 = getIntent().getStringExtra("base64img");
            if (base64 != null) {
                // The current time in milliseconds names the file, so each share writes a new file
                // instead of reusing one name.
                shareImage(saveImage(decodeBase64Image(base64), "image-" + System.currentTimeMillis() + ".png"));
            } else {
                // A missing extra or one of another serializable type fails here. Null leads to
                // RESULT_CANCELED with no image.
                Transaction.Receipt receipt = (Transaction.Receipt) getIntent().getSerializableExtra("data");
                if (receipt == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    Bitmap image = drawReceipt(receipt, text("header"), text("footer"), text("harga"),
                            getIntent().getBooleanExtra("print_logo", false) ? session.getLogo(1) : null);
                    // Each character other than a letter, digit, dot, underscore or hyphen becomes
                    // an underscore, so "trx 12/05.png" becomes "trx_12_05.png". With slashes
                    // gone, the file lands directly in the share folder. A name that ends up empty
                    // falls back to "receipt.png".
                    String fileName = text("file_name").replaceAll("[^A-Za-z0-9._-]", "_");
                    Uri uri = saveImage(image, fileName.isEmpty() ? "receipt.png" : fileName);
                    setResult(RESULT_OK, new Intent().putExtra("image_uri", uri.toString()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            ToastHelper.make(context, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            setResult(RESULT_CANCELED);
        }
        // Reached on every path, including after the chooser is started, which then runs on its
        // own.
        finish();
    }

    private String text(String extra) {
        String value = getIntent().getStringExtra(extra);
        return value != null ? value : "";
    }

    /**
     * Decodes a Base64 image, with or without its "data:image/...;base64," prefix.
     */
    private Bitmap decodeBase64Image(String base64) throws IOException {
        int comma = base64.indexOf(',');
        // The prefix is cut only when the text starts with "data:" and contains a comma. So
        // "data:image/png;base64,AAAA" decodes "AAAA", and text without the prefix decodes whole.
        String data = base64.startsWith("data:") && comma >= 0 ? base64.substring(comma + 1) : base64;
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // Returns null when the bytes are not an image format Android can read, which is turned
        // into an IOException with a readable message.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException(getString(R.string.image_unreadable_trx));
        }
        return bitmap;
    }

    /**
     * Saves the image as PNG under the cache's "share" folder, which the app's FileProvider
     * ("&lt;package&gt;.provider") serves, and returns its content address.
     */
    private Uri saveImage(Bitmap image, String fileName) throws IOException {
        File folder = new File(getCacheDir(), "share");
        // mkdirs is tried only when the folder is absent, so an existing folder never counts as a
        // failure.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException(getString(R.string.share_folder_failed_trx));
        }
        File file = new File(folder, fileName);
        // try-with-resources closes the stream even when compress fails. PNG is lossless, so the
        // quality value 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    private void shareImage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant is set on both the inner intent and the chooser, so the app the user
        // picks can open the content address.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, getString(R.string.share_trx));
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(chooser);
    }

    // ---------------------------------------------------------------- drawing

    /** One line of the receipt: left text, optional right-aligned text, or centred text. */
    private static class Line {
        /**
         * Centred lines draw only left. A null right means the line has no right-aligned part.
         */
        final String left;
        final String right;
        final boolean centered;
        final Paint paint;

        Line(String left, String right, boolean centered, Paint paint) {
            this.left = left;
            this.right = right;
            this.centered = centered;
            this.paint = paint;
        }

        /**
         * Font spacing serves as both the measured height and the step between drawn lines, so the
         * computed bitmap height matches what is painted.
         */
        float height() {
            return paint.getFontSpacing();
        }
    }

    private static Paint paint(float size, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    /**
     * Draws the receipt the way the printer prints it: optional logo, header, date, title and
     * subtitle, the rows (two-field rows as label and right-aligned value), the code in its
     * size, the note and the footer, on white.
     */
    static Bitmap drawReceipt(Transaction.Receipt receipt, String header, String footer, String price, Bitmap logo) {
        Paint normal = paint(TEXT_SIZE, false);
        Paint bold = paint(TEXT_SIZE, true);
        Paint title = paint(TEXT_SIZE * 1.4f, true);
        // Any code size other than "2wh" or "2h" reuses the bold base paint.
        Paint code = "2wh".equals(receipt.getCodeSize()) ? paint(TEXT_SIZE * 2f, true)
                : "2h".equals(receipt.getCodeSize()) ? paint(TEXT_SIZE * 1.5f, true) : bold;
        // Text width inside the margins: 576 - 2 * 24 = 528 pixels.
        float width = WIDTH - MARGIN * 2;

        ArrayList<Line> lines = new ArrayList<>();
        addCentered(lines, header, bold, width);
        addCentered(lines, receipt.getDate(), normal, width);
        // A blank Line adds one line of normal spacing as a gap.
        lines.add(new Line("", null, false, normal));
        addCentered(lines, receipt.getTitle(), title, width);
        addCentered(lines, receipt.getSubtitle(), normal, width);
        lines.add(new Line(dashes(normal, width), null, false, normal));
        for (String[] row : receipt.getRows()) {
            // A two-field row goes on one line, label left and value right, only when label, a
            // space and value fit in 528 pixels. Otherwise the label's wrapped lines come first,
            // then the value's wrapped lines, each right-aligned. Rows of any other length print
            // only their first field.
            if (row.length == 2) {
                String value = row[1].replace("{HARGA}", price);
                if (normal.measureText(row[0] + " " + value) <= width) {
                    lines.add(new Line(row[0], value, false, normal));
                } else {
                    for (String part : wrap(row[0], normal, width)) {
                        lines.add(new Line(part, null, false, normal));
                    }
                    for (String part : wrap(value, normal, width)) {
                        lines.add(new Line("", part, false, normal));
                    }
                }
            } else {
                for (String part : wrap(row[0], normal, width)) {
                    lines.add(new Line(part, null, false, normal));
                }
            }
        }
        lines.add(new Line(dashes(normal, width), null, false, normal));
        // The code label, the code and the gap after them appear only when the receipt has a code.
        if (!receipt.getCode().isEmpty()) {
            addCentered(lines, receipt.getCodeLabel(), normal, width);
            addCentered(lines, receipt.getCode(), code, width);
            lines.add(new Line("", null, false, normal));
        }
        addCentered(lines, receipt.getNote(), normal, width);
        // An empty header or note adds nothing through addCentered. The footer also skips its gap
        // line when empty.
        if (!footer.isEmpty()) {
            lines.add(new Line("", null, false, normal));
            addCentered(lines, footer, normal, width);
        }

        Bitmap scaledLogo = null;
        if (logo != null) {
            // The logo is at most a third of the width (192 pixels) and is never enlarged, and its
            // height keeps the aspect ratio. A 400 x 200 logo becomes 192 x 96, while a 100 x 50
            // logo stays 100 x 50. The height is at least 1 pixel because a scaled bitmap needs a
            // positive size.
            int logoWidth = Math.min(logo.getWidth(), WIDTH / 3);
            int logoHeight = Math.max(1, Math.round(logo.getHeight() * (logoWidth / (float) logo.getWidth())));
            scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);
        }
        // The bitmap's size is fixed before drawing, so it is summed here from the top and bottom
        // margins, the logo with its gap, and every line's spacing.
        float height = MARGIN * 2 + (scaledLogo != null ? scaledLogo.getHeight() + MARGIN : 0);
        for (Line line : lines) {
            height += line.height();
        }

        // Rounding the fractional height up keeps the last line from being cut off.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float y = MARGIN;
        if (scaledLogo != null) {
            canvas.drawBitmap(scaledLogo, (WIDTH - scaledLogo.getWidth()) / 2f, y, null);
            y += scaledLogo.getHeight() + MARGIN;
        }
        for (Line line : lines) {
            // y is the top of the line. ascent() is negative, so subtracting it moves the baseline
            // down by the text's ascent.
            float baseline = y - line.paint.ascent();
            if (line.centered) {
                // Centred over the full width. Because the margins are equal, this is also centred
                // between them.
                canvas.drawText(line.left, (WIDTH - line.paint.measureText(line.left)) / 2f, baseline, line.paint);
            } else {
                canvas.drawText(line.left, MARGIN, baseline, line.paint);
                if (line.right != null) {
                    canvas.drawText(line.right, WIDTH - MARGIN - line.paint.measureText(line.right), baseline, line.paint);
                }
            }
            y += line.height();
        }
        return bitmap;
    }

    private static void addCentered(ArrayList<Line> lines, String text, Paint paint, float width) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String part : wrap(text, paint, width)) {
            lines.add(new Line(part, null, true, paint));
        }
    }

    /**
     * Starts with one dash and adds more while one more still fits, so the line is never empty,
     * even for a tiny width.
     */
    private static String dashes(Paint paint, float width) {
        StringBuilder line = new StringBuilder("-");
        while (paint.measureText(line + "-") <= width) {
            line.append('-');
        }
        return line.toString();
    }

    /**
     * Splits text into lines that fit the width, at spaces where possible; line breaks in the
     * text are kept.
     */
    private static ArrayList<String> wrap(String text, Paint paint, float width) {
        ArrayList<String> parts = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so blank lines at the end survive. "\r?\n"
        // also splits Windows line ends.
        for (String paragraph : text.split("\r?\n", -1)) {
            String rest = paragraph;
            while (!rest.isEmpty()) {
                // breakText gives how many characters from the start fit in the width.
                int count = paint.breakText(rest, true, width, null);
                // When not even one character fits, one is taken anyway, so each pass shortens
                // rest and the loop ends.
                if (count <= 0) {
                    count = 1;
                }
                if (count < rest.length()) {
                    // Looks for a space at or before the break point. A space at index 0 is
                    // ignored, so the cut never yields an empty piece. The trims below drop the
                    // space at the cut.
                    int space = rest.lastIndexOf(' ', count);
                    if (space > 0) {
                        count = space;
                    }
                }
                parts.add(rest.substring(0, count).trim());
                rest = rest.substring(count).trim();
            }
            // An empty paragraph adds no parts in the loop, so it is kept here as one empty line.
            if (paragraph.isEmpty()) {
                parts.add("");
            }
        }
        return parts;
    }
}

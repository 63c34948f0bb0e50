/*
 * Checks BluetoothPrinter's static text formatters for receipts: the plain forms work in 32
 * columns and the Wide forms in 48, padding columns to the full width, wrapping at words and
 * splitting words longer than a line.
 */
package app.net;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Receipt text for 58 mm (32 columns) and, in the wide forms, 80 mm (48 columns) paper. */
public class BluetoothPrinterTest {
    private static final String LABEL = "Nama pelanggan yang panjang sekali";
    private static final String NOTE = "Simpan struk ini\nsebagai bukti pembayaran yang sah.";

    @Test
    public void columnsFillTheLineOrWrapTheLabelAndRightAlignTheValue() {
        // 5 + 18 + 9 = 32 characters; the wide form pads to 5 + 34 + 9 = 48.
        assertEquals("Harga" + " ".repeat(18) + "Rp 21.500\n", BluetoothPrinter.formatColumns("Harga", "Rp 21.500"));
        assertEquals("Harga" + " ".repeat(34) + "Rp 21.500\n", BluetoothPrinter.formatColumnsWide("Harga", "Rp 21.500"));
        // The 34-character label cannot share 32 columns, so it wraps after "panjang" and the
        // value gets its own line, 28 + 4 = 32; in 48 columns it fits, 34 + 10 + 4.
        assertEquals("Nama pelanggan yang panjang\nsekali\n" + " ".repeat(28) + "DEMO\n", BluetoothPrinter.formatColumns(LABEL, "DEMO"));
        assertEquals(LABEL + " ".repeat(10) + "DEMO\n", BluetoothPrinter.formatColumnsWide(LABEL, "DEMO"));
    }

    @Test
    public void linesWrapAtTheirWidthSplittingLongWordsWideFormsCutOrKeepLineBreaks() {
        // The newline becomes a space; adding "pembayaran" to the 30 characters would pass 32.
        assertEquals("Simpan struk ini sebagai bukti\npembayaran yang sah.", BluetoothPrinter.formatLine(NOTE));
        assertEquals("12345678901234567890123456789012\n34567890", BluetoothPrinter.formatLine("1234567890".repeat(4)));
        assertEquals("Simpan struk ini sebagai bukti pembayaran yang\nsah.", BluetoothPrinter.formatLineWide(NOTE, true));
        // true wraps at 48, false cuts at 48: 46 characters plus " s".
        assertEquals("Simpan struk ini sebagai bukti pembayaran yang s", BluetoothPrinter.formatLineWide(NOTE, false));
        assertEquals("16-12-2026 10:00\nKasir: Demo", BluetoothPrinter.formatTextWide("16-12-2026 10:00\nKasir: Demo"));
    }
}

package stubserver;


import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * PNG images drawn on the fly (headless): the payment captcha, and plain pictures for the image
 * paths the data names (products, banners, bank logos, receipts), so the app's image loaders get
 * real bytes.
 */
final class Images {

    private static final String CAPTCHA_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    static String captchaText(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(CAPTCHA_LETTERS.charAt(Store.randomInt(CAPTCHA_LETTERS.length())));
        }
        return builder.toString();
    }

    static byte[] captcha(String text) {
        int width = 40 + text.length() * 28;
        BufferedImage image = new BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, width, 60);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(120 + Store.randomInt(100), 120 + Store.randomInt(100), 120 + Store.randomInt(100)));
            g.drawLine(Store.randomInt(width), Store.randomInt(60), Store.randomInt(width), Store.randomInt(60));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        for (int i = 0; i < text.length(); i++) {
            AffineTransform saved = g.getTransform();
            int x = 20 + i * 28;
            g.rotate(Math.toRadians(Store.randomInt(31) - 15), x + 10, 30);
            g.setColor(new Color(Store.randomInt(90), Store.randomInt(90), 60 + Store.randomInt(120)));
            g.drawString(String.valueOf(text.charAt(i)), x, 42);
            g.setTransform(saved);
        }
        g.dispose();
        return png(image);
    }

    /** A plain picture for an image path: a colour taken from the path, with its name written on it. */
    static byte[] picture(String path) {
        int hash = path.hashCode();
        boolean small = path.contains("/bank/") || path.contains("/icon/");
        int width = small ? 96 : 480;
        int height = small ? 96 : (path.contains("/banner/") ? 200 : 320);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(40 + (hash & 0x7f), 40 + ((hash >> 8) & 0x7f), 40 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, small ? 14 : 24));
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[a-zA-Z]+$", "");
        g.drawString(name, 10, height / 2);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

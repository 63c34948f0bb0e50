package util;

/**
 * Small string helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * The parts joined with the separator; null parts are left out.
     */
    public static String join(String[] parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }
}

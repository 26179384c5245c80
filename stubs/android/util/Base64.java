/*
 * Stand-in for the Android framework's android.util.Base64, which a desktop JVM does not have.
 * Hands on to java.util.Base64: DEFAULT wraps at 76 characters with '\n' and ends with '\n',
 * NO_WRAP has no line breaks; decode accepts both.
 */
package android.util;

import java.nio.charset.StandardCharsets;

public final class Base64 {

    public static final int DEFAULT = 0;
    public static final int NO_WRAP = 2;

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        if ((flags & NO_WRAP) != 0) {
            return java.util.Base64.getEncoder().encodeToString(input);
        }
        String wrapped = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(input);
        return wrapped.isEmpty() ? wrapped : wrapped + "\n";
    }

    public static byte[] decode(String str, int flags) {
        return java.util.Base64.getMimeDecoder().decode(str.getBytes(StandardCharsets.US_ASCII));
    }
}

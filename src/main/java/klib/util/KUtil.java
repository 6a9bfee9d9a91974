/*
 * Converts bytes to lowercase hex and draws random ints from one shared SecureRandom.
 */
package klib.util;

import java.security.SecureRandom;

public class KUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom s_Random = new SecureRandom();

    // two lowercase hex digits per byte, the form CryptText.hexToBytes reads back
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255, written
            // as "ff".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    // non-negative random number
    public static int genRandInt() {
        // The result lies in 0 to Integer.MAX_VALUE - 1.
        return s_Random.nextInt(Integer.MAX_VALUE);
    }
}

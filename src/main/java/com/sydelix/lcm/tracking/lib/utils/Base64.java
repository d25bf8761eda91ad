package com.sydelix.lcm.tracking.lib.utils;

/**
 * Decoder of the standard Base64 alphabet; the trailing '=' padding may be left out. Characters
 * outside the alphabet (the URL-safe '-' and '_' included) make decode throw.
 */
public class Base64 {

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        // Each byte is checked first so the error names its index. Whitespace passes and is left
        // to the platform decoder.
        for (int i = 0; i < source.length; i++) {
            byte b = source[i];
            boolean valid = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/' || b == '=' || b == '\n' || b == '\r' || b == ' ' || b == '\t';
            if (!valid) {
                // b & 0xff prints the unsigned byte: 0xC3 shows as 195, not -61.
                throw new Base64DecoderException("Bad Base64 input character at " + i + ": " + (b & 0xff));
            }
        }
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Platform failures, such as bad padding, become the checked exception.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}

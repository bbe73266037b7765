package app.track;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * String decoded from an array of longs, the first one being the random seed.
 */
public final class Token {

    public static final String CHARSET_NAME = new String(new char[]{'U', 'T', 'F', '8'});

    public final String value;

    /**
     * The first long seeds the Random; every later long is XORed with the next random long and
     * written low byte first, eight bytes per long. An empty array fails when the byte array is
     * sized.
     */
    public Token(long[] token) {
        final int byteCount = (token.length - 1) * 8;
        final byte[] bytes = new byte[byteCount];
        final Random random = new Random(token[0]);
        for (int i = 1; i < token.length; ++i) {
            long value = token[i] ^ random.nextLong();
            final int octets = Math.min(bytes.length, (i - 1) * 8 + 8);
            for (int j = (i - 1) * 8; j < octets; ++j) {
                bytes[j] = (byte) value;
                value >>= 8;
            }
        }

        String string;
        try {
            string = new String(bytes, CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            // this should never happen because all Java implementations must support UTF-8
            throw new AssertionError(e);
        }
        // Text ends at the first NUL character, so trailing zero bytes are dropped.
        int zeroByte = string.indexOf(0);
        value = zeroByte != -1 ? string.substring(0, zeroByte) : string;
    }

    @Override
    public String toString() {
        return value;
    }

}

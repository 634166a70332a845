package com.obnomex.util;

import java.util.Arrays;

/**
 * Algorithm and charset names for callers building AES keys and encoding key text.
 */
public class AesKeyUtils {

    public static final String CIPHER_NAME = new String( new char[]{'A', 'E', 'S'});
    public static final String CHARSET_NAME = new String(new char[]{'u','t','f','-','8'});




    /**
     * Returns normalized key from given input.
     * Number of bytes in normalized key is either 16,24 or 32.
     *
     * Behavior
     *
     * <ul>
     *     <li>If given key is longer than 32 bytes, it is truncated to 32 bytes</li>
     *     <li>If given key is longer than 24 but not longer than 32 bytes, it is truncated to 24 bytes</li>
     *     <li>If given key is longer than 16 but not longer than 24 bytes, it is truncated to 16 bytes</li>
     *     <li>Otherwise the key is padded with zero bytes to 16 bytes</li>
     * </ul>
     * */
    public static byte[] normalizeKey(byte[] key) {

        // Lengths map as 40 to 32, 30 to 24, 20 to 16, and 10 is zero padded to 16; a null key
        // throws.
        byte[] out = null;

        if (key.length>32) {
            out= new byte[32];
            System.arraycopy(key, 0, out, 0, 32);
        }
        else
        if (key.length>24) {
            out= new byte[24];
            System.arraycopy(key, 0, out, 0, 24);
        }
        else
        if (key.length>16) {
            out= new byte[16];
            System.arraycopy(key, 0, out, 0, 16);
        }
        else {
            out= new byte[16];
            // A new byte array is already zero filled, so this fill only makes the padding
            // explicit.
            Arrays.fill(out, (byte)0);
            System.arraycopy(key, 0, out, 0, key.length);
        }

        return out;
    }

}

package backend.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utilities for md5 hashing.
 */
public class MD5Utils {

    /**
     * Hex characters.
     */
    public static final String HEX_CHARS = "0123456789ABCDEF"; //$NON-NLS-1$

    /**
     * Calculates MD-5 hash.
     *
     * @param text string to hash
     * @return hashed string as upper-case hex, or null if the input is null
     */
    public static String MD5(String text) {
        String str = null;
        if (text != null) {
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
                byte[] bytes = digester.digest(text.getBytes());

                // Two hex characters per byte, so a 16-byte MD5 digest becomes 32 characters.
                char[] chars = new char[bytes.length * 2];
                for (int i = 0; i < bytes.length; i++) {
                    byte b = bytes[i];
                    // Mask to 0..255 before shifting so a negative byte's sign bits never make an
                    // index above 15; byte -1 gives 255 >> 4 = 15, 'F'.
                    chars[i * 2 + 0] = HEX_CHARS.charAt((b & 0xFF) >> 4);
                    chars[i * 2 + 1] = HEX_CHARS.charAt(b & 0x0F);
                }

                str = new String(chars);
            } catch (NoSuchAlgorithmException ex) {
                // shouldn't be
                throw new InternalError("MD5 algorithm is not supported"); //$NON-NLS-1$
            }
        }

        return str;
    }

}

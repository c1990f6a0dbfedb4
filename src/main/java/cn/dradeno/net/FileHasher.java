/*
 * Computes a file's SHA-1 digest by streaming the file through MessageDigest in 8 KB blocks. It
 * returns the digest as 40 uppercase hexadecimal characters, or an empty string when the file
 * cannot be read.
 */
package cn.dradeno.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first. Masking with 0xFF turns the byte -81
     * into 175, which gives A and then F.
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(chars);
    }

    public static String sha1(File file) {
        String result;
        InputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }

            result = toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // never throw
            result = "";
        } catch (IOException e) {
            // No exception leaves this method, so callers must treat an empty string as failure.
            result = "";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}

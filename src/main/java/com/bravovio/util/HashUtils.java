package com.bravovio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits: of a string (cache file names) and of a file's bytes
 * (checked against the md5 or checksum a server gives for a download).
 */
public class HashUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String hash(String text) {
        MessageDigest md = newDigest();
        return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Null when the file cannot be read.
     */
    public static String hashFile(File file) {
        MessageDigest md = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
        } catch (IOException e) {
            return null;
        }
        return toHex(md.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}

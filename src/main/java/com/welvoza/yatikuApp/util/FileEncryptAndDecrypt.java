package com.welvoza.yatikuApp.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * Scrambles the head of a downloaded video so that it only plays through the app: the first n
 * bytes are XORed with a random key of n characters, which the app keeps.
 */
public class FileEncryptAndDecrypt {
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Scrambles the file's first n bytes with a new key of n characters and returns the key; ""
     * when there is no such file yet.
     */
    public static String encryption(String path, int n) {
        if (!new File(path).isFile()) {
            return "";
        }
        StringBuilder key = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        xor(path, key.toString());
        return key.toString();
    }

    /** Restores the bytes that encryption scrambled with this key. */
    public static void decode(String path, String key) {
        xor(path, key);
    }

    private static void xor(String path, String key) {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            byte[] head = new byte[(int) Math.min(key.length(), file.length())];
            file.readFully(head);
            for (int i = 0; i < head.length; i++) {
                head[i] ^= (byte) key.charAt(i);
            }
            file.seek(0);
            file.write(head);
        } catch (IOException e) {
            throw new IllegalStateException("cannot scramble " + path, e);
        }
    }
}

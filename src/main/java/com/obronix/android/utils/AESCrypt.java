package com.obronix.android.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streams files through AES/CBC/PKCS5Padding with a key of SHA-256(password). An encrypted file
 * starts with its random 16-byte IV.
 */
public class AESCrypt {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public AESCrypt(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(hash, "AES");
    }

    public void encrypt(int cipherMode, String srcPath, String dstPath) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(cipherMode, key, new IvParameterSpec(iv));
        try (InputStream in = new FileInputStream(srcPath); OutputStream fileOut = new FileOutputStream(dstPath)) {
            fileOut.write(iv);
            try (OutputStream out = new CipherOutputStream(fileOut, cipher)) {
                copy(in, out);
            }
        }
    }

    public void decrypt(String srcPath, String dstPath) throws GeneralSecurityException, IOException {
        try (InputStream fileIn = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] iv = new byte[IV_LENGTH];
            int offset = 0;
            while (offset < IV_LENGTH) {
                int read = fileIn.read(iv, offset, IV_LENGTH - offset);
                if (read == -1)
                    throw new IOException("encrypted file too short: " + srcPath);
                offset += read;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            try (InputStream in = new CipherInputStream(fileIn, cipher)) {
                copy(in, out);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}

/*
 * Decrypts one file into another with DES in ECB mode with PKCS5 padding, streaming through a
 * CipherInputStream in 8 KB chunks. Any exception is logged and makes the method return false;
 * otherwise it returns true.
 */
package com.sydelix.shieldsdk.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) decryption of the downloaded word file; the key is the first eight
 * bytes of the UTF-8 key string.
 */
public class DesFileUtil {
    private static final String TAG = "DesFileUtil";

    public static boolean decryptFile(String encryptedFilePath, String decryptedFilePath, String key) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // DESKeySpec throws when the UTF-8 key is shorter than eight bytes, which ends in the
            // catch block and returns false.
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            in = new CipherInputStream(new FileInputStream(encryptedFilePath), cipher);
            // The output file is created before decryption starts, so a failure part-way through
            // returns false but leaves a partial or empty file at decryptedFilePath.
            out = new FileOutputStream(decryptedFilePath);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "decryptFile error:" + e.toString());
            return false;
        } finally {
            // Errors while closing are only logged and do not change the return value already
            // chosen.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "close error:" + e.toString());
            }
        }
    }
}

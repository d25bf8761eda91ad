/*
 * encode2Hex and encode2Base64 both hash the UTF-8 bytes of a string through the shared digest
 * helper and differ only in formatting. fileCheckSum streams the file into the digest in 8 KB
 * chunks, so the whole file is never held in memory.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 helpers: lowercase hex or Base64 of the digest of a UTF-8 string, and hex of a file's digest.
 * Each returns null when the digest cannot be made.
 */
public class MD5 {

    private static byte[] digest(String source) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // A null source throws NullPointerException here; that exception is not caught by
            // either catch clause.
            return messageDigest.digest(source.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String toHex(byte[] md5Raw) {
        // BigInteger with signum 1 reads the 16 bytes as a positive number. %032x pads with
        // leading zeros, so a digest that starts with 0x00 still gives 32 characters rather than
        // 30.
        return String.format("%032x", new BigInteger(1, md5Raw));
    }

    /**
     * 32 位小写十六进制 MD5.
     */
    public static String encode2Hex(String source) {
        byte[] md5Raw = digest(source);
        if (md5Raw == null) {
            return null;
        }
        return toHex(md5Raw);
    }

    /**
     * MD5 摘要的 Base64 (无换行).
     */
    public static String encode2Base64(String source) {
        byte[] md5Raw = digest(source);
        if (md5Raw == null) {
            return null;
        }
        return Base64.encodeToString(md5Raw, Base64.NO_WRAP);
    }

    /**
     * 文件内容的 32 位小写十六进制 MD5, 读取失败返回 null.
     */
    public static String fileCheckSum(String filePath) {
        InputStream inputStream = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int length;
            // read returns how many bytes it actually filled, so only that many go to update; the
            // last chunk is usually shorter than 8192.
            while ((length = inputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, length);
            }
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after a read error. A failure while
            // closing is only printed and does not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}

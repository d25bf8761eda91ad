package com.sydelix.lcm.sdk.update;

import com.sydelix.lcm.sdk.LCMLog;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Builds the new APK from the installed one and a downloaded bsdiff patch.
 */
public class PatchUtil {
    private static final String TAG = PatchUtil.class.getSimpleName();

    /**
     * Apply the patch at patchPath to oldApkPath and write the result to newApkPath.
     *
     * @return 0 when the new file is written
     * @throws IOException when a file can not be read or written, or the patch is not valid
     */
    public static int patch(String oldApkPath, String newApkPath, String patchPath) throws IOException {
        LCMLog.d(TAG, "patch. old: " + oldApkPath + ", new: " + newApkPath + ", patch: " + patchPath);
        // Both files are read whole into memory, so each must fit in a single byte array and in
        // the heap.
        byte[] oldBytes = readFile(oldApkPath);
        byte[] patchBytes = readFile(patchPath);
        File newFile = new File(newApkPath);
        File parent = newFile.getParentFile();
        // The result of mkdirs is not checked; a failure surfaces as FileOutputStream throwing.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opening the stream truncates any existing file at newApkPath, so a failed patch leaves a
        // partial or empty file behind.
        OutputStream out = new FileOutputStream(newFile);
        try {
            Patch.patch(oldBytes, patchBytes, out);
        } catch (CompressorException e) {
            throw new IOException("patch data can not be decompressed", e);
        } catch (InvalidHeaderException e) {
            throw new IOException("patch header is invalid", e);
        } finally {
            out.close();
        }
        LCMLog.d(TAG, "patch done. size: " + newFile.length());
        return 0;
    }

    private static byte[] readFile(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        } finally {
            file.close();
        }
    }
}

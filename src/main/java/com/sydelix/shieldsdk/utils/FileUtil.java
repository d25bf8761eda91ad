package com.sydelix.shieldsdk.utils;

import android.content.Context;

import com.sydelix.lcm.store.dena.auth.dena.common.MD5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * File helpers of the shield SDK: word files live in the app's files directory ("SD") or in
 * assets.
 */
public class FileUtil {

    /**
     * Lowercase hex MD5 of the file, "" when it cannot be read.
     */
    public static String getMD5(String filePath) {
        String md5 = MD5.fileCheckSum(filePath);
        // A file that cannot be read gives "", never null, so callers can compare directly.
        return md5 == null ? "" : md5;
    }

    /**
     * Full-width characters (U+FF01..U+FF5E and the ideographic space) to their half-width forms.
     */
    public static String fullAngle2HalfAngle(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The ideographic space U+3000 lies outside the FF01..FF5E block, so it is mapped
            // separately.
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // Subtracting 0xFEE0 maps U+FF21 'Ａ' to U+0041 'A' and U+FF01 '！' to U+0021 '!'.
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    /**
     * Writes the word list sourceFileName into targetFileName (both in the files directory), one
     * trimmed word per line in half-width form, as the input text is converted before matching.
     */
    public static void specificSymbolMaskWord(Context context, String sourceFileName, String targetFileName) throws IOException {
        // A missing source file throws before the try. If the target cannot be created, the
        // finally block still closes the reader.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), sourceFileName)), "UTF-8"));
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), targetFileName)), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String word = fullAngle2HalfAngle(line).trim();
                // Blank lines are dropped. The target file is overwritten, not appended to.
                if (word.length() > 0) {
                    writer.write(word);
                    writer.newLine();
                }
            }
            writer.flush();
        } finally {
            reader.close();
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * origin "SD" opens fileName in the files directory, any other origin the asset of that name.
     */
    public static InputStream getFile(Context context, String fileName, String origin) throws IOException {
        // Only the exact, case-sensitive "SD" reads from the files directory. A null or any other
        // origin reads assets.
        if ("SD".equals(origin)) {
            return new FileInputStream(new File(context.getFilesDir(), fileName));
        }
        return context.getAssets().open(fileName);
    }
}

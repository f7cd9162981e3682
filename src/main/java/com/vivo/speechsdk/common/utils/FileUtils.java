/*
 * Reads a slice of a file with a single positioned read, and turns both I/O failures and end of
 * file into a count of 0.
 */
package com.vivo.speechsdk.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    /**
     * Reads up to length bytes of file from offset into buffer from index 0. Returns the count
     * read, 0 when nothing could be read.
     */
    public static int readFile(File file, byte[] buffer, int length, int offset) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            // read returns -1 when offset is at or past the end, and max turns that into 0.
            return Math.max(in.read(buffer, 0, length), 0);
        } catch (IOException e) {
            LogUtil.e("FileUtils", "readFile failed | " + e.getMessage());
            return 0;
        }
    }
}

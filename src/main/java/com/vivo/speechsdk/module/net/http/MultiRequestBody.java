/*
 * Request body that uploads one slice of a file, starting at the body's offset and at most the
 * block size long. The slice is read into a buffer and streamed to the sink in chunks of up to
 * 5120 bytes, flushing after each chunk.
 */
package com.vivo.speechsdk.module.net.http;

import com.vivo.speechsdk.common.utils.FileUtils;
import com.vivo.speechsdk.common.utils.LogUtil;
import com.vivo.speechsdk.module.api.net.ReqMultiBody;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * 计算requestbody
 */

public class MultiRequestBody extends RequestBody {

    private final String TAG = "MultiRequestBody";
    /**
     * 文件
     */
    private final String filePath;

    /**
     * 偏移
     */
    private final int offset;
    /**
     * 读取数组
     */
    private byte[] buffer;
    private final MediaType mediaType;

    private final int BLOCK_SIZE = 5120;

    public MultiRequestBody(ReqMultiBody body, String mediaType) {
        filePath = body.getUrl();
        offset = body.getOffest();
        // Slice size is the remaining length capped at the block size, or 0 when the offset lies
        // past the end; e.g. length 12000, offset 10000, block 4096 gives rest 2000 and a
        // 2000-byte buffer.
        long rest = body.getFileLength() - offset;
        LogUtil.d(TAG, "rest " + rest + " offest " + offset + " blockSize " + body.getBlockSize());
        int size;
        if (rest > body.getBlockSize()) {
            size = body.getBlockSize();
        } else if (rest < 0) {
            size = 0;
        } else {
            size = (int) rest;
        }
        buffer = new byte[size];
        this.mediaType = MediaType.parse(mediaType);
    }

    @Override
    public long contentLength() {
        // The buffer size fixes the declared length before any read happens.
        return buffer.length;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        File file = new File(filePath);
        int allReadSize = 0;
        // pass caps the outer loop at five reads, so repeated short or zero reads end the body
        // early.
        int pass = 0;
        while (allReadSize < buffer.length) {
            int readSize = FileUtils.readFile(file, buffer, buffer.length - allReadSize, offset + allReadSize);
            int position = 0;
            while (position < readSize) {
                int remaining = readSize - position;
                int remainingToBeSentInABlock = Math.min(remaining, BLOCK_SIZE);
                sink.write(buffer, position, remainingToBeSentInABlock);
                sink.flush();
                position += remainingToBeSentInABlock;
            }
            allReadSize += readSize;
            LogUtil.d(TAG, "readSize " + readSize + " allReadSize " + allReadSize);
            pass++;
            if (pass > 4) {
                break;
            }
        }
    }
}

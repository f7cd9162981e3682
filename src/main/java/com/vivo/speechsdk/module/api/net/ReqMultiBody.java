/*
 * Immutable description of one upload block, which NetUtils hands to MultiRequestBody when the
 * request is built.
 */
package com.vivo.speechsdk.module.api.net;

/**
 * One block of a file to upload: blockSize bytes from offset, or what is left of the file.
 */
public class ReqMultiBody {

    private final String path;
    /**
     * An int, so a block can start at most Integer.MAX_VALUE bytes in, while fileLength is a long.
     */
    private final int offset;
    private final long fileLength;
    private final int blockSize;

    public ReqMultiBody(String path, int offset, long fileLength, int blockSize) {
        this.path = path;
        this.offset = offset;
        this.fileLength = fileLength;
        this.blockSize = blockSize;
    }

    /**
     * The file's path.
     */
    public String getUrl() {
        return path;
    }

    public int getOffest() {
        return offset;
    }

    public long getFileLength() {
        return fileLength;
    }

    public int getBlockSize() {
        return blockSize;
    }
}

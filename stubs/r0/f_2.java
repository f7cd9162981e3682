package r0;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the app's shrunk Okio BufferedSink: hands on to okio.BufferedSink. Its callers
 * declare no IOException, so one travels as UncheckedIOException and d0.d0_2 unwraps it.
 */
public final class f_2 {

    private final okio.BufferedSink sink;

    public f_2(okio.BufferedSink sink) {
        this.sink = sink;
    }

    /** write */
    public f_2 o(byte[] source, int offset, int byteCount) {
        try {
            sink.write(source, offset, byteCount);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public void flush() {
        try {
            sink.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

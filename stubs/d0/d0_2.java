package d0;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the app's shrunk OkHttp RequestBody: what a subclass writes reaches okhttp3.
 */
public abstract class d0_2 {

    public abstract long contentLength();

    public abstract y_2 contentType();

    public abstract void writeTo(r0.f_2 sink) throws IOException;

    public static d0_2 create(final y_2 contentType, final byte[] content) {
        return new d0_2() {
            @Override
            public long contentLength() {
                return content.length;
            }

            @Override
            public y_2 contentType() {
                return contentType;
            }

            @Override
            public void writeTo(r0.f_2 sink) {
                sink.o(content, 0, content.length);
            }
        };
    }

    okhttp3.RequestBody toOkBody() {
        return new okhttp3.RequestBody() {
            @Override
            public okhttp3.MediaType contentType() {
                return y_2.unwrap(d0_2.this.contentType());
            }

            @Override
            public long contentLength() {
                return d0_2.this.contentLength();
            }

            @Override
            public void writeTo(okio.BufferedSink sink) throws IOException {
                try {
                    d0_2.this.writeTo(new r0.f_2(sink));
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
            }
        };
    }
}

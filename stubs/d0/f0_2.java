package d0;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the app's shrunk OkHttp ResponseBody: hands on to okhttp3.ResponseBody.
 */
public final class f0_2 {

    final okhttp3.ResponseBody body;

    f0_2(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** create */
    public static f0_2 K(y_2 contentType, String content) {
        return new f0_2(okhttp3.ResponseBody.create(y_2.unwrap(contentType), content));
    }

    /** create */
    public static f0_2 K(y_2 contentType, byte[] content) {
        return new f0_2(okhttp3.ResponseBody.create(y_2.unwrap(contentType), content));
    }

    /** contentType */
    public y_2 J() {
        return y_2.of(body.contentType());
    }

    /** bytes: reads the whole body and closes it */
    public byte[] L() {
        try {
            return body.bytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** string: reads the whole body and closes it */
    public String M() {
        try {
            return body.string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

package d0;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's shrunk OkHttp Request: hands on to okhttp3.Request.
 */
public final class c0_2 {

    final okhttp3.Request request;

    c0_2(okhttp3.Request request) {
        this.request = request;
    }

    /** url */
    public w_2 i() {
        return new w_2(request.url());
    }

    public Map<String, List<String>> headers() {
        return request.headers().toMultimap();
    }

    public a_2 newBuilder() {
        return new a_2(request.newBuilder());
    }

    @Override
    public String toString() {
        return request.toString();
    }

    /**
     * Request.Builder
     */
    public static final class a_2 {

        private final okhttp3.Request.Builder builder;

        public a_2() {
            this(new okhttp3.Request.Builder());
        }

        a_2(okhttp3.Request.Builder builder) {
            this.builder = builder;
        }

        public a_2 url(String url) {
            builder.url(url);
            return this;
        }

        public a_2 header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public a_2 method(String method, d0_2 body) {
            builder.method(method, body == null ? null : body.toOkBody());
            return this;
        }

        public c0_2 build() {
            return new c0_2(builder.build());
        }
    }
}

package d0;

/**
 * Stand-in for the app's shrunk OkHttp Response: hands on to okhttp3.Response.
 */
public final class e0_2 {

    final okhttp3.Response response;

    e0_2(okhttp3.Response response) {
        this.response = response;
    }

    /** code */
    public int K() {
        return response.code();
    }

    /** request */
    public c0_2 Y() {
        return new c0_2(response.request());
    }

    /** headers */
    public okhttp3.Headers Q() {
        return response.headers();
    }

    /** body */
    public f0_2 h() {
        return response.body() == null ? null : new f0_2(response.body());
    }

    /** newBuilder */
    public a_2 U() {
        return new a_2(response.newBuilder());
    }

    @Override
    public String toString() {
        return response.toString();
    }

    /**
     * Response.Builder; a new one answers over HTTP/1.1.
     */
    public static final class a_2 {

        private final okhttp3.Response.Builder builder;

        public a_2() {
            this(new okhttp3.Response.Builder().protocol(okhttp3.Protocol.HTTP_1_1));
        }

        a_2(okhttp3.Response.Builder builder) {
            this.builder = builder;
        }

        public a_2 request(c0_2 request) {
            builder.request(request.request);
            return this;
        }

        public a_2 code(int code) {
            builder.code(code);
            return this;
        }

        public a_2 message(String message) {
            builder.message(message);
            return this;
        }

        /** body */
        public a_2 b(f0_2 body) {
            builder.body(body.body);
            return this;
        }

        /** build */
        public e0_2 c() {
            return new e0_2(builder.build());
        }
    }
}

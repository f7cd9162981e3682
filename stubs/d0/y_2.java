package d0;

/**
 * Stand-in for the app's shrunk OkHttp MediaType: hands on to okhttp3.MediaType.
 */
public final class y_2 {

    final okhttp3.MediaType type;

    private y_2(okhttp3.MediaType type) {
        this.type = type;
    }

    static y_2 of(okhttp3.MediaType type) {
        return type == null ? null : new y_2(type);
    }

    static okhttp3.MediaType unwrap(y_2 type) {
        return type == null ? null : type.type;
    }

    /** parse: null when there is no text or it is no media type */
    public static y_2 g(String value) {
        return value == null ? null : of(okhttp3.MediaType.parse(value));
    }

    @Override
    public String toString() {
        return type.toString();
    }
}

package d0;

/**
 * Stand-in for the app's shrunk OkHttp HttpUrl: hands on to okhttp3.HttpUrl.
 */
public final class w_2 {

    private final okhttp3.HttpUrl url;

    w_2(okhttp3.HttpUrl url) {
        this.url = url;
    }

    /** host */
    public String h() {
        return url.host();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}

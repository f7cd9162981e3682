package d0;

/**
 * Stand-in for the app's shrunk OkHttp Interceptor.
 */
public interface x_2 {

    e0_2 intercept(a_2 chain);

    /**
     * Interceptor.Chain
     */
    interface a_2 {

        /** request */
        c0_2 a();

        /** proceed: an IOException travels as UncheckedIOException */
        e0_2 b(c0_2 request);
    }
}

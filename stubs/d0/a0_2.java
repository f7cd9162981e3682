package d0;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's shrunk OkHttp OkHttpClient: hands on to okhttp3.OkHttpClient.
 */
public final class a0_2 {

    private final okhttp3.OkHttpClient client;

    public a0_2() {
        this(new okhttp3.OkHttpClient());
    }

    private a0_2(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public e_2 A(c0_2 request) {
        return new e_2(client.newCall(request.request));
    }

    /** newWebSocket */
    public i0_2 B(c0_2 request, final j0_2 listener) {
        final Socket socket = new Socket();
        socket.webSocket = client.newWebSocket(request.request, new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
                socket.webSocket = webSocket;
                listener.onOpen(socket, new e0_2(response));
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                listener.onMessage(socket, text);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, okio.ByteString bytes) {
                listener.onMessage(socket, r0.h_2.m(bytes.toByteArray()));
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                listener.onClosing(socket, code, reason);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                listener.onClosed(socket, code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
                socket.webSocket = webSocket;
                listener.onFailure(socket, t, response == null ? null : new e0_2(response));
            }
        });
        return socket;
    }

    /** newBuilder */
    public a_2 z() {
        return new a_2(client.newBuilder());
    }

    /** connectTimeoutMillis */
    public int j() {
        return client.connectTimeoutMillis();
    }

    /** the timeout a VivoWebSocket of this client takes by default: its read timeout */
    public int C() {
        return client.readTimeoutMillis();
    }

    private static final class Socket implements i0_2 {

        volatile okhttp3.WebSocket webSocket;

        @Override
        public boolean send(String text) {
            return webSocket.send(text);
        }

        @Override
        public boolean send(r0.h_2 bytes) {
            return webSocket.send(okio.ByteString.of(bytes.w()));
        }

        @Override
        public boolean close(int code, String reason) {
            return webSocket.close(code, reason);
        }

        @Override
        public void cancel() {
            webSocket.cancel();
        }
    }

    /**
     * OkHttpClient.Builder
     */
    public static final class a_2 {

        private final okhttp3.OkHttpClient.Builder builder;

        public a_2() {
            this(new okhttp3.OkHttpClient.Builder());
        }

        a_2(okhttp3.OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        /** connectTimeout */
        public a_2 J(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public a_2 addInterceptor(final x_2 interceptor) {
            builder.addInterceptor(chain -> {
                try {
                    return interceptor.intercept(new x_2.a_2() {
                        @Override
                        public c0_2 a() {
                            return new c0_2(chain.request());
                        }

                        @Override
                        public e0_2 b(c0_2 request) {
                            try {
                                return new e0_2(chain.proceed(request.request));
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        }
                    }).response;
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
            });
            return this;
        }

        /** build */
        public a0_2 a() {
            return new a0_2(builder.build());
        }
    }
}

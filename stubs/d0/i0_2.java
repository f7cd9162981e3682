package d0;

/**
 * Stand-in for the app's shrunk OkHttp WebSocket.
 */
public interface i0_2 {

    boolean send(String text);

    boolean send(r0.h_2 bytes);

    boolean close(int code, String reason);

    void cancel();
}

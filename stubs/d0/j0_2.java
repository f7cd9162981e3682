package d0;

/**
 * Stand-in for the app's shrunk OkHttp WebSocketListener: each event does nothing unless
 * overridden.
 */
public abstract class j0_2 {

    public void onOpen(i0_2 webSocket, e0_2 response) {
    }

    public void onMessage(i0_2 webSocket, String text) {
    }

    public void onMessage(i0_2 webSocket, r0.h_2 bytes) {
    }

    public void onClosing(i0_2 webSocket, int code, String reason) {
    }

    public void onClosed(i0_2 webSocket, int code, String reason) {
    }

    public void onFailure(i0_2 webSocket, Throwable t, e0_2 response) {
    }
}

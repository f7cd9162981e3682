/*
 * Lets a connection keep one forwarding object while the session's listener is swapped or cleared;
 * while no listener is set, callbacks are dropped.
 */
package com.vivo.speechsdk.module.net.websocket;

import com.vivo.speechsdk.module.api.net.WebSocketListener;

/**
 * Hands each callback to the session's current listener, if it has one.
 */
class ListenerDispatcher {

    /**
     * Volatile, so a listener set on one thread is seen by callbacks on another.
     */
    private volatile WebSocketListener listener;

    void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    void onOpen(int reused) {
        // Read once into a local, so a concurrent setListener(null) between the check and the call
        // cannot cause a NullPointerException; each method follows the same pattern.
        WebSocketListener current = listener;
        if (current != null) {
            current.onOpen(reused);
        }
    }

    void onMessage(String text) {
        WebSocketListener current = listener;
        if (current != null) {
            current.onMessage(text);
        }
    }

    void onMessage(byte[] bytes) {
        WebSocketListener current = listener;
        if (current != null) {
            current.onMessage(bytes);
        }
    }

    void onClosing(int code, String reason) {
        WebSocketListener current = listener;
        if (current != null) {
            current.onClosing(code, reason);
        }
    }

    void onClosed(int code, String reason) {
        WebSocketListener current = listener;
        if (current != null) {
            current.onClosed(code, reason);
        }
    }

    void onFailure(Throwable t, int code, String reason) {
        WebSocketListener current = listener;
        if (current != null) {
            current.onFailure(t, code, reason);
        }
    }
}

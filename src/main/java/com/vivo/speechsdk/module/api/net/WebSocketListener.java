/*
 * Session callbacks as the connection layer reports them; reuse comes as an int here, unlike the
 * boolean in WebSocketEventListener.onOpen.
 */
package com.vivo.speechsdk.module.api.net;

/**
 * A websocket session's callbacks.
 */
public interface WebSocketListener {

    /**
     * @param reused 0 after a fresh handshake, 1 when a pooled connection was reused
     */
    void onOpen(int reused);

    void onMessage(String text);

    void onMessage(byte[] bytes);

    void onClosing(int code, String reason);

    void onClosed(int code, String reason);

    void onFailure(Throwable t, int code, String reason);
}

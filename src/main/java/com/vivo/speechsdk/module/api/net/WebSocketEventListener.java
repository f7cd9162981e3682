/*
 * Unlike WebSocketListener, onOpen takes a boolean and the ping and pong of latency checks are
 * included, so one object can follow a connection from start to failure.
 */
package com.vivo.speechsdk.module.api.net;

/**
 * Every step of a websocket connection, for monitoring; each does nothing unless overridden.
 */
public interface WebSocketEventListener {

    /**
     * Overrides nothing; it stands in where no monitoring is wanted.
     */
    WebSocketEventListener EMPTY = new WebSocketEventListener() {
    };

    default void onStart() {
    }

    default void onOpen(boolean reused) {
    }

    default void onMessage(String text) {
    }

    default void onMessage(byte[] bytes) {
    }

    default void onClosing(int code, String reason) {
    }

    default void onClosed(int code, String reason) {
    }

    default void onFailure(Throwable t, int code, String reason) {
    }

    default void onPing(boolean sent, String message) {
    }

    default void onPong(String payload) {
    }
}

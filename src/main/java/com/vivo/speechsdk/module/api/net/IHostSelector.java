package com.vivo.speechsdk.module.api.net;

/**
 * Offers another host when a handshake with failedHost fails.
 */
public interface IHostSelector {

    /**
     * The host to retry on, or null when there is none left.
     */
    String nextHost(String failedHost);
}

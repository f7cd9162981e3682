/*
 * Connections are scanned in the order they were added, and the first one whose isAvailable
 * accepts the Uri is claimed.
 */
package com.vivo.speechsdk.module.net.websocket;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps connections for reuse: a connection put in is handed to the next user whose Uri it is
 * available for, and leaves when it is destroyed.
 */
public class ConnectionPool {

    /**
     * Copy-on-write, so get can iterate while other threads add or remove connections; being a
     * list, it can hold the same connection twice.
     */
    private final List<PoolListener> connections = new CopyOnWriteArrayList<>();

    public void addConnection(PoolListener connection) {
        connections.add(connection);
    }

    /**
     * An available connection for uri, now set into use, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends PoolListener> T get(Uri uri) {
        for (PoolListener connection : connections) {
            // Both sockets lock themselves, so no other user can take this one in between.
            synchronized (connection) {
                if (connection.isAvailable(uri)) {
                    connection.setIntoUse();
                    // Unchecked cast: the caller's T must match the connection's class, or a
                    // ClassCastException arises where the result is assigned.
                    return (T) connection;
                }
            }
        }
        return null;
    }

    public void removeConnection(PoolListener connection) {
        connections.remove(connection);
    }

    /**
     * What the pool asks of a connection.
     */
    public interface PoolListener {

        boolean isIdle();

        int getId();

        long idleAtTime();

        long connectTimeout();

        boolean isAvailable(Uri uri);

        void setIntoUse();

        void destroy();
    }
}

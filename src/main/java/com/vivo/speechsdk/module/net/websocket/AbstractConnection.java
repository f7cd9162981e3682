/*
 * Subclasses open the socket in doConnect and report back through onConnectSuccess and
 * onConnectFailed. connect records the request and listener first, so that a retry can rebuild the
 * same request for a new host and hand it the same listener.
 */
package com.vivo.speechsdk.module.net.websocket;

import android.net.Uri;

import com.vivo.speechsdk.module.api.net.IHostSelector;
import com.vivo.speechsdk.module.api.net.WebSocketListener;

import okhttp3.Request;
import okhttp3.Response;


/**
 * What both websockets share: the state bits (1 connecting, 2 open, 4 idle, 8 in use, 16 failed,
 * 32 closing, 64 destroyed), the request and listener of the last connect, and the retry on
 * another host when a handshake fails.
 */
public abstract class AbstractConnection {

    /**
     * A set of bits; setState replaces the whole set, and checkState is true when any of the given
     * bits is set.
     */
    protected int state;
    /**
     * Set to keep each message out of the log.
     */
    protected boolean silentLog;
    private final IHostSelector hostSelector;
    private Request request;
    private WebSocketListener listener;
    private int retryCount;

    /**
     * @param keepAlive whether the connection may outlive its session: each subclass keeps and
     *                  acts on its own flag
     */
    protected AbstractConnection(boolean keepAlive, IHostSelector hostSelector) {
        this.hostSelector = hostSelector;
    }

    public synchronized void connect(Request request, WebSocketListener listener) {
        this.request = request;
        this.listener = listener;
        doConnect(request, listener);
    }

    public abstract void doConnect(Request request, WebSocketListener listener);

    public Request request() {
        return request;
    }

    protected boolean checkState(int bit) {
        return (state & bit) != 0;
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    /**
     * Neither failed, closing nor destroyed.
     */
    protected boolean isHealthy() {
        // Masks 16 | 32 | 64 = 112: e.g. state 2|8 = 10 is healthy, while 2|32 = 34 is not.
        return (state & (16 | 32 | 64)) == 0;
    }

    protected void onConnectSuccess() {
        retryCount = 0;
    }

    /**
     * A handshake that failed is made again on the host the selector offers instead. Returns 1
     * when it retried, 0 when the failure stands.
     */
    protected synchronized int onConnectFailed(Throwable t) {
        if (hostSelector == null || !checkState(1)) {
            return 0;
        }
        String host = hostSelector.nextHost(request.url().host());
        if (host == null) {
            return 0;
        }
        Uri uri = Uri.parse(request.url().toString());
        // An explicit port is kept: port 8443 with new host b gives b:8443. Without a port in the
        // url, the scheme's default port applies to the new host.
        String authority = uri.getPort() == -1 ? host : host + ":" + uri.getPort();
        retryCount++;
        // Clears every bit before connecting again. connect can be entered from here because both
        // methods hold this object's lock, and it stores the new request, so a further failure
        // asks the selector about the new host.
        setState(0);
        connect(request.newBuilder().url(uri.buildUpon().encodedAuthority(authority).build().toString()).build(), listener);
        return 1;
    }

    protected String describeResponse(Response response) {
        return response == null ? "" : response.toString();
    }
}

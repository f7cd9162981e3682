/*
 * Manages one pooled WebSocket connection over a VivoWebSocket, tracking its life in a bit-coded
 * state shared with the base class. A session opens it through doConnect: either a fresh
 * handshake, or reuse of an idle socket, which is first checked with a ping-and-pong probe on the
 * handler's looper. Socket callbacks go through socketListener, which forwards events both to the
 * public event listener and to the session's ListenerDispatcher. Closing with the cancel code puts
 * the socket back to idle under IdleSocketListener, so the pool can hand it to a later session.
 * Other closes, and failures, end in destroy, which removes the connection from the pool.
 */
package com.vivo.speechsdk.module.net.websocket;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.speechsdk.common.utils.ILog;
import com.vivo.speechsdk.common.utils.LoggerManager;
import com.vivo.speechsdk.common.utils.StringUtils;
import com.vivo.speechsdk.module.api.net.IConnectionPolicy;
import com.vivo.speechsdk.module.api.net.IHostSelector;
import com.vivo.speechsdk.module.api.net.WebSocketEventListener;
import com.vivo.speechsdk.module.api.net.WebSocketListener;
import com.vivo.speechsdk.module.net.utils.NetUtils;

import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

public class WebSocket extends AbstractConnection implements ConnectionPool.PoolListener {

    private static final String TAG = "WebSocket";
    /**
     * Current underlying socket; every callback compares its socket argument against this field,
     * so events from a replaced socket are dropped.
     */
    private VivoWebSocket vivoSocket;

    private ILog logger;
    private OkHttpClient config;
    private ConnectionPool pool;
    private Handler handler;

    /**
     * Time the connection became idle, or Long.MAX_VALUE while a session uses it, so idleAtTime
     * never reports an in-use socket as idle since some past time.
     */
    private volatile long idleSince;
    private int connectTimeoutMs;
    private IConnectionPolicy connectionPolicy;

    /**
     * Set when the reuse probe ping is sent; MSG_PONG subtracts it to log how long the probe took.
     */
    private volatile long pingSentAt;
    /**
     * Installed on the socket while it sits idle in the pool, replacing socketListener so no
     * session listener hears idle-time events.
     */
    private okhttp3.WebSocketListener poolListener = new IdleSocketListener();
    private WebSocketEventListener eventListener = WebSocketEventListener.EMPTY;
    /**
     * MODE_REUSE_DETECT from setIntoUse until the probe's pong or timeout resets it; while set,
     * ping results are not reported to the event listener.
     */
    private volatile int reuseMode = MODE_NORMAL;
    private ListenerDispatcher listenerDispatcher;
    private int id;
    /**
     * Whether a cancel-coded close may park the socket in the pool instead of destroying it.
     */
    private boolean pooled = true;
    private boolean reusable = true;
    private String tag = "";
    /**
     * Set by start and cleared by cancel and close; onOpen only reports to the session when this
     * is true.
     */
    private volatile boolean started = false;

    /**
     * No reuse detection pending.
     */
    private static final int MODE_NORMAL = 10;

    /**
     * Reuse detection ping sent, waiting for the pong.
     */
    private static final int MODE_REUSE_DETECT = 11;

    /**
     * Handler message codes; arg1 carries the probe mode, for example 11 for a reuse probe.
     */
    private static final int MSG_DETECT_LATENCY = 100;
    private static final int MSG_PONG = 102;
    private static final int MSG_PING_TIMEOUT = 103;

    public static final int WS_PROTOCOL_CLOSE = 1000;
    public static final int WS_PROTOCOL_CANCEL = 1001;
    public static final int USER_STOP = 1002;
    /**
     * Delay after which an unanswered reuse probe triggers a reconnect.
     */
    private static final int PING_TIMEOUT_MS = 300;
    /**
     * Removed from both URLs in isAvailable, so addresses that differ only by this suffix count as
     * the same endpoint.
     */
    private static final String SUFFIX_ALI = "-ali";


    private VivoWebSocket.PingListener pingListener = new VivoWebSocket.PingListener() {
        @Override
        public void onPing(boolean success, String message) {
            // Hides the reuse probe's own ping from the event listener; user pings still reach it.
            if (reuseMode != MODE_REUSE_DETECT) {
                eventListener.onPing(success, message);
            }
        }

        @Override
        public void onPong(String payload) {
            int mode;
            // The pong payload echoes the ping payload, so the probe's "11" parses back to
            // MODE_REUSE_DETECT; any non-numeric payload falls back to MODE_NORMAL.
            try {
                mode = Integer.parseInt(payload);
            } catch (NumberFormatException e) {
                logger.w(TAG, "playload=" + payload + " " + tag);
                mode = MODE_NORMAL;
            }
            eventListener.onPong(payload);
            // Processing moves to the handler thread; removing the pending timeout stops the probe
            // from also triggering a reconnect.
            Message msg = handler.obtainMessage(MSG_PONG, mode, 0);
            msg.sendToTarget();
            handler.removeMessages(MSG_PING_TIMEOUT);
        }
    };
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DETECT_LATENCY:
                    // Sends the mode number as the ping payload, so the pong tells onPong which
                    // mode sent it, and arms the 300 ms timeout with the same arg1.
                    pingSentAt = System.currentTimeMillis();
                    vivoSocket.detectLatency(String.valueOf(msg.arg1));
                    Message message = Message.obtain(handler, MSG_PING_TIMEOUT, msg.arg1, 0);
                    handler.sendMessageDelayed(message, PING_TIMEOUT_MS);
                    break;

                case MSG_PING_TIMEOUT:
                    logger.w(TAG, "connect ping time out | reconnect");
                    // No pong arrived in time: a new socket is built from the same request, and
                    // the old one is closed afterwards, so its close callbacks fail the vivoSocket
                    // identity check and are dropped.
                    reuseMode = MODE_NORMAL;
                    VivoWebSocket old = vivoSocket;
                    vivoSocket = createSocket(request(), socketListener); // reconnect
                    if (old != null) {
                        logger.i(TAG, "socket.close()");
                        old.close(WS_PROTOCOL_CLOSE, null);
                    }
                    break;

                case MSG_PONG:
                    synchronized (WebSocket.this) {
                        // Either the pong's echoed mode or the field marks this as a reuse probe;
                        // any other pong only resets the mode.
                        if (msg.arg1 == MODE_REUSE_DETECT || reuseMode == MODE_REUSE_DETECT) {
                            // Still connecting (bit 1), so the reuse is not reported yet; the mode
                            // stays MODE_REUSE_DETECT.
                            if (checkState(1)) {
                                logger.w(TAG, "open by reuse 0 | " + Integer.toBinaryString(state) + " " + tag);
                            } else {
                                long cost = System.currentTimeMillis() - pingSentAt;
                                logger.i(TAG, "open by reuse 1 | " + Integer.toBinaryString(state) + " dur=" + cost + " " + tag);
                                // The probe proved the idle socket alive: session callbacks go
                                // back to socketListener, and the open is reported with the reuse
                                // flag true and dispatcher code 1.
                                vivoSocket.setListener(socketListener);
                                eventListener.onStart();
                                eventListener.onOpen(true);
                                listenerDispatcher.onOpen(1);
                                reuseMode = MODE_NORMAL;
                            }
                        } else {
                            reuseMode = MODE_NORMAL;
                        }
                    }
                    break;
            }
            return false;
        }
    };


    private okhttp3.WebSocketListener socketListener = new okhttp3.WebSocketListener() {
        @Override
        public void onOpen(okhttp3.WebSocket webSocket, Response response) {
            if (webSocket != vivoSocket) {
                logger.w(TAG, "drop onOpen websocket object not same");
                return;
            }
            synchronized (WebSocket.this) {
                // Only a connecting socket reports an open. If the user has started, the state
                // becomes 10 (bits 2 and 8: open and in use); otherwise it becomes 6 (bits 2 and
                // 4: open and idle), and start later delivers the open.
                if (checkState(1)) {
                    eventListener.onOpen(false);
                    if (started) {
                        idleSince = Long.MAX_VALUE;
                        setState(10);
                        logger.i(TAG, "onOpen " + tag + " " + Integer.toBinaryString(state));
                        listenerDispatcher.onOpen(0);
                    } else {
                        idleSince = System.currentTimeMillis();
                        setState(6);
                        logger.w(TAG, "onOpen but user not started, don't notify " + tag + " " + Integer.toBinaryString(state));
                    }
                } else {
                    // An open arriving after the connection left the connecting state is kept if
                    // idle and destroyed otherwise.
                    if (isIdle()) {
                        logger.i(TAG, "onOpen but already idle" + tag);
                    } else {
                        destroy();
                    }
                }
            }
            onConnectSuccess();
        }

        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            if (webSocket == vivoSocket) {
                logger.d(TAG, "onClosing " + tag);
                // Sets state 32 while closing, then state 64 in onClosed, which makes a later
                // destroy skip removing the connection from the pool again.
                setState(32);
                eventListener.onClosing(code, reason);
                listenerDispatcher.onClosing(code, reason);
            } else {
                logger.w(TAG, "drop onClosing websocket object not same");
            }
        }

        @Override
        public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
            if (webSocket == vivoSocket) {
                logger.d(TAG, "onClosed " + tag);
                setState(64);
                eventListener.onClosed(code, reason);
                listenerDispatcher.onClosed(code, reason);
            } else {
                logger.w(TAG, "drop onClosed websocket object not same");
            }
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
            StringBuilder builder = new StringBuilder();
            if (webSocket == vivoSocket) {
                builder.append("onFailure | ");
                String http = describeResponse(response);
                eventListener.onFailure(t, response == null ? 0 : response.code(), http);
                int retry;
                try {
                    // A non-zero result from onConnectFailed leaves the state and listeners
                    // untouched; a throw there counts as zero.
                    retry = onConnectFailed(t);
                } catch (Throwable e) {
                    logger.w(TAG, "onConnectFailed | " + e.getMessage() + " " + tag);
                    retry = 0;
                }
                // A final failure on a live connection sets state 16, then destroys it. Because 16
                // & 1 is 0, destroy reports no cancel close, so the session gets only onFailure.
                if (retry == 0 && state != 64) {
                    setState(16);
                    destroy();
                    listenerDispatcher.onFailure(t, response != null ? response.code() : 0, http);
                }
            } else {
                builder.append("drop onFailure | ");
            }
            builder.append(t == null ? "null" : t.getMessage())
                    .append(" ")
                    .append(tag);
            logger.w(TAG, builder.toString());
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, String text) {
            if (webSocket != vivoSocket) {
                logger.w(TAG, "drop onMessage1 websocket object not same");
                return;
            }
            if (!silentLog) {
                logger.d(TAG, "onMessage string text " + tag);
            }
            eventListener.onMessage(text);
            listenerDispatcher.onMessage(text);
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
            if (webSocket != vivoSocket) {
                logger.w(TAG, "drop onMessage2 websocket object not same");
                return;
            }
            if (!silentLog) {
                logger.d(TAG, "onMessage bytes " + tag);
            }
            // Each listener gets its own byte array from toByteArray; a null frame is not
            // forwarded.
            if (bytes != null) {
                eventListener.onMessage(bytes.toByteArray());
                listenerDispatcher.onMessage(bytes.toByteArray());
            }
        }
    };

    /**
     * What an idle pooled socket listens with: a close or failure while idle destroys the
     * connection.
     */
    private class IdleSocketListener extends okhttp3.WebSocketListener {
        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            // Any close or failure of the current socket while it is idle destroys it, which takes
            // it out of the pool.
            if (webSocket == vivoSocket) {
                logger.w(TAG, "idle onClosing " + code + " | destroy " + tag);
                destroy();
            }
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
            if (webSocket == vivoSocket) {
                logger.w(TAG, "idle onFailure " + (t == null ? "null" : t.getMessage()) + " | destroy " + tag);
                destroy();
            }
        }
    }

    /**
     * Uses connectTimeoutMs when it is non-zero, else the client's read timeout. State 1 is set
     * before connect, so callbacks that arrive during the handshake find the socket in the
     * connecting state.
     */
    private VivoWebSocket createSocket(Request request, okhttp3.WebSocketListener socketListener) {
        VivoWebSocket socket = new VivoWebSocket(request, socketListener, new Random(),
                connectTimeoutMs != 0 ? connectTimeoutMs : config.readTimeoutMillis());
        setState(1);
        eventListener.onStart();
        socket.setPingListener(pingListener);
        socket.connect(config);
        return socket;
    }

    private synchronized void setIntoIdle() {
        // Only an open connection goes idle. For example, state 10 (1010): 10 & 8 = 8, 10 ^ 8 = 2,
        // and 2 | 4 = 6 (0110), which is open and idle.
        if (checkState(2)) {
            long now = System.currentTimeMillis();
            logger.i(TAG, "setIntoIdle " + now + " " + tag);
            idleSince = now;
            // clear bit 8, set bit 4
            setState((state ^ (state & 8)) | 4);
        }
    }

    public WebSocket(ConnectionPool pool, OkHttpClient config, IConnectionPolicy policy,
                     IHostSelector selector, Looper looper, boolean pooled, boolean reusable, int connectTimeoutMs, int id) {
        super(reusable, selector);
        handler = new Handler(looper, messageCallback);
        connectionPolicy = policy;
        this.pool = pool;
        this.config = config;
        this.pooled = pooled;
        this.reusable = reusable;
        idleSince = System.currentTimeMillis();
        this.connectTimeoutMs = connectTimeoutMs;
        this.id = id;
        logger = LoggerManager.getLogger(id);
        listenerDispatcher = new ListenerDispatcher();
    }

    @Override
    public synchronized void doConnect(Request request, WebSocketListener listener) {
        // The listener is swapped before any branch runs, so later callbacks on a reused or
        // still-connecting socket reach the new session.
        listenerDispatcher.setListener(listener);
        if (state == 0) {
            tag = NetUtils.formatForLog(request.url().toString()) + " " + id;
            StringBuilder builder = new StringBuilder(getRetryCount() > 0 ? "reconnect " : "connect ")
                    .append("建立握手连接")
                    .append(" retry=").append(getRetryCount())
                    .append(" host=").append(request.url().host())
                    .append(" ")
                    .append(tag);
            logger.i(TAG, builder.toString());
            vivoSocket = createSocket(request, socketListener);
        } else if (checkState(2)) {
            logger.i(TAG, "connect 复用已经打开的连接，回调onOpen " + tag);
            setIntoUse();
        } else if (checkState(1)) {
            logger.i(TAG, "正在连接... " + tag);
            if (vivoSocket != null) {
                eventListener.onStart();
                // A handshake already in progress is shared: the new session receives the start
                // event and keeps the probe's ping listener.
                vivoSocket.setPingListener(pingListener);
            }
        } else {
            logger.w(TAG, "not healthy conn ... " + tag + " " + Integer.toBinaryString(state));
        }
    }

    @Override
    public boolean isAvailable(Uri reqUrl) {
        boolean canReuse = false;
        try {
            Uri u = Uri.parse(request().url().toString());
            // Compares scheme, authority and path joined without separators; the query string does
            // not count.
            String originIpAddr = reqUrl.getScheme() + reqUrl.getAuthority() + reqUrl.getPath();
            String connIpAddr = u.getScheme() + u.getAuthority() + u.getPath();
            logger.i(TAG, StringUtils.concat("state ", Integer.toBinaryString(state), " new | ", originIpAddr, " old | ", connIpAddr, " ", tag));
            // A missing policy allows reuse; otherwise the policy decides once the endpoints
            // match.
            boolean available = connectionPolicy == null || connectionPolicy.isAvailable(reqUrl, u);
            if (originIpAddr.replace(SUFFIX_ALI, "").equals(connIpAddr.replace(SUFFIX_ALI, ""))) {
                // Matching endpoints can be reused only when idle or still connecting; any
                // exception is logged and answers false.
                if (!isIdle() && !checkState(1)) {
                    canReuse = false;
                } else {
                    canReuse = available;
                }
            } else {
                canReuse = false;
            }
        } catch (Exception e) {
            logger.w(TAG, e.getMessage());
        }
        return canReuse;
    }

    @Override
    public boolean isIdle() {
        return checkState(4);
    }

    @Override
    public long idleAtTime() {
        return idleSince;
    }

    @Override
    public long connectTimeout() {
        return config.connectTimeoutMillis();
    }

    public void setWebSocketEventListener(WebSocketEventListener listener) {
        eventListener = listener != null ? listener : WebSocketEventListener.EMPTY;
    }


    @Override
    public synchronized void setIntoUse() {
        // Marks the idle socket in use as state 10 and queues the reuse probe; the session hears
        // the open only after the pong arrives.
        if (isIdle()) {
            idleSince = Long.MAX_VALUE;
            setState(10);
            logger.i(TAG, "setIntoUse " + tag);
            reuseMode = MODE_REUSE_DETECT;
            Message msg = handler.obtainMessage(MSG_DETECT_LATENCY, MODE_REUSE_DETECT, 0);
            msg.sendToTarget();
        }
    }

    /**
     * 任意时刻开始
     */
    public synchronized void start() {
        // Ignored unless connecting or open; setting started before the handshake finishes makes
        // onOpen report to the listener. A handshake that ended first parked the socket idle, so
        // the session gets its open now.
        if (checkState(1) || checkState(2)) {
            // A later open or close clears the flag again.
            this.started = true;
            if (isIdle()) {
                idleSince = Long.MAX_VALUE;
                setState(10);
                listenerDispatcher.onOpen(0);
            }
        }
    }

    public void cancel() {
        // Cleared first, so a handshake still pending will not report an open to the session.
        started = false;
        if (vivoSocket == null) {
            return;
        }
        // Only an open socket is torn down, with the user-stop code; the close callbacks then
        // reach socketListener.
        if (!checkState(2)) {
            return;
        }
        vivoSocket.cancel();
        vivoSocket.close(USER_STOP, null);
        logger.d(TAG, "WebSocket cancel");
    }

    public boolean send(String text) {
        if (vivoSocket == null) {
            return false;
        }
        if (text == null) {
            return false;
        }
        // Returns false, without sending, unless the socket exists, the payload is non-null and
        // the state has bit 2 (open); otherwise the socket's send result is returned.
        if (!checkState(2)) {
            return false;
        }
        return vivoSocket.send(text);
    }

    public boolean send(byte[] bytes) {
        if (vivoSocket == null) {
            return false;
        }
        if (bytes == null) {
            return false;
        }
        if (!checkState(2)) {
            return false;
        }
        return vivoSocket.send(ByteString.of(bytes));
    }

    public synchronized void ping(String s) {
        if (vivoSocket == null) {
            return;
        }
        // User pings need both bit 2 (open) and bit 8 (in use), so idle pooled sockets are never
        // pinged this way.
        if (checkState(2) && checkState(8)) {
            vivoSocket.detectLatency(s);
        }
    }

    public synchronized void realClose() {
        vivoSocket.close(WS_PROTOCOL_CLOSE, null);
    }

    /**
     * Returns false when there is nothing to close, or when a still-connecting pooled handshake is
     * parked for reuse; true otherwise.
     */
    public synchronized boolean close(int code, String reason) {
        started = false;
        if (vivoSocket == null) {
            return false;
        }
        if (state == 0) {
            return false;
        }
        if (pooled) {
            // A session cancelled mid-handshake leaves the socket to finish connecting;
            // setIntoIdle acts only when bit 2 is set.
            if (code == WS_PROTOCOL_CANCEL && checkState(1) && reusable) {
                setIntoIdle();
                return false;
            }
        }
        // A connecting or unhealthy socket cannot return to the pool and is destroyed.
        if (checkState(1) || !isHealthy()) {
            logger.i(TAG, "unHealthy state " + state + " code " + code + " " + tag);
            destroy();
            return true;
        }
        if (code == WS_PROTOCOL_CANCEL) {
            if (pooled) {
                // The pool listener goes in before the session is told the connection closed, so
                // idle-time failures destroy it instead of reaching the old session.
                vivoSocket.setListener(poolListener);
                String why = "session end";
                listenerDispatcher.onClosed(code, why);
                eventListener.onClosed(code, why);
                listenerDispatcher.setListener(null);
                setIntoIdle();
            } else {
                String why = "not in pool";
                listenerDispatcher.onClosed(code, why);
                eventListener.onClosed(code, why);
                listenerDispatcher.setListener(null);
                logger.i(TAG, "not in pool | destroy " + tag);
                destroy();
            }
        }
        // A user stop always destroys the socket; a code other than the cancel or user-stop codes
        // returns true without any further step.
        if (code == USER_STOP) {
            logger.i(TAG, "client call | destroy " + tag);
            String why = "client call";
            listenerDispatcher.onClosed(code, why);
            eventListener.onClosed(code, why);
            listenerDispatcher.setListener(null);
            destroy();
        }
        return true;
    }


    @Override
    public int getId() {
        return id;
    }


    @Override
    public synchronized void destroy() {
        int last = state;
        // Bit 1 means the handshake was still running. In that case the socket is cancelled and
        // both listeners get close code 1003 (USER_STOP + 1).
        boolean needCallClosed = (last & 1) != 0;
        setState(64);
        logger.i(TAG, "destroy | state " + Integer.toBinaryString(last) + " " + tag);
        if (needCallClosed) {
            logger.i(TAG, "socket --cancel-- " + tag);
            vivoSocket.cancel();
            listenerDispatcher.onClosed(USER_STOP + 1, "cancel ");
            eventListener.onClosed(USER_STOP + 1, "cancel ");
        }
        // Pool removal is skipped when the state was already 64, so repeated destroys or a destroy
        // after onClosed remove the connection once.
        if (last != 64) {
            pool.removeConnection(this);
        }
        if (vivoSocket != null) {
            logger.i(TAG, "socket close(1000, null) ");
            vivoSocket.close(WS_PROTOCOL_CLOSE, null);
        }
    }
}

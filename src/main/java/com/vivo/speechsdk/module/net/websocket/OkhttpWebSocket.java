/*
 * Wraps one OkHttp WebSocket as a pooled connection whose lifecycle lives in an integer state: 0
 * before the first handshake, 1 while connecting, values such as 10 and 6 once open, 32 closing
 * and 64 closed or destroyed. doConnect starts a handshake, reuses an open socket or waits on a
 * pending one. The OkHttp callbacks advance the state and forward events to both the diagnostic
 * event listener and the dispatcher's session listener. The started flag decides whether a
 * finished handshake reaches the session or is parked idle. close chooses between idling and
 * destroy, which removes the socket from the pool.
 */
package com.vivo.speechsdk.module.net.websocket;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.speechsdk.common.utils.ILog;
import com.vivo.speechsdk.common.utils.LoggerManager;
import com.vivo.speechsdk.common.utils.StringUtils;
import com.vivo.speechsdk.module.api.net.IConnectionPolicy;
import com.vivo.speechsdk.module.api.net.IHostSelector;
import com.vivo.speechsdk.module.api.net.WebSocketEventListener;
import com.vivo.speechsdk.module.api.net.WebSocketListener;
import com.vivo.speechsdk.module.net.utils.NetUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class OkhttpWebSocket extends AbstractConnection implements ConnectionPool.PoolListener {

    private static final String TAG = "OkhttpWebSocket";
    /**
     * Close code for a client-ended session; close destroys the socket for it.
     */
    public static final int USER_STOP = 1002;
    public static final int WS_PROTOCOL_CLOSE = 1000;
    /**
     * On a reusable socket, close keeps the connection for reuse under this code instead of
     * destroying it.
     */
    public static final int WS_PROTOCOL_CANCEL = 1001;

    private int webSocketId;
    private OkHttpClient okHttpClient;
    private okhttp3.WebSocket webSocket;
    /**
     * Never null: the default and setWebSocketEventListener both use EMPTY, so callbacks call it
     * unchecked.
     */
    private WebSocketEventListener eventListener = WebSocketEventListener.EMPTY;
    private Request originalRequest;
    private int connectTimeoutMillis;
    private ConnectionPool connectionPool;
    private IConnectionPolicy connectionPolicy;
    private ListenerDispatcher listenerDispatcher;
    private ILog logger;
    /**
     * When false, a cancel-close destroys the socket instead of idling it.
     */
    private boolean reusable = true;
    private boolean keepAlive = true;
    private String description = "";
    /**
     * Written by start, close and cancel and read when the handshake completes; cancel writes it
     * without the lock.
     */
    private volatile boolean started = false;
    /**
     * Long.MAX_VALUE while in use and a wall-clock time while idle, exposed through idleAtTime.
     */
    private volatile long idleSince;
    /**
     * Removed from both addresses in isAvailable, so hosts differing only by this suffix match.
     */
    private static final String ALI_SUFFIX="-ali";

    /**
     * One listener serves every connect on this object; its onOpen locks the outer instance, as
     * start, close and doConnect do.
     */
    private final okhttp3.WebSocketListener socketListener = new okhttp3.WebSocketListener() {

        @Override
        public void onOpen(okhttp3.WebSocket webSocket, Response response) {
            synchronized (OkhttpWebSocket.this) {
                // Only a socket still marked connecting is promoted; an idle one is left alone and
                // any other state, such as one destroyed mid-handshake, is torn down.
                if (checkState(1)) {
                    eventListener.onOpen(false);
                    // State 10 is bits 2 and 8 (open, in use); otherwise 6 is bits 2 and 4 (open,
                    // idle), and a later start delivers the open via setIntoUse.
                    if (started) {
                        /*** 建立连接即为使用状态 */
                        idleSince = Long.MAX_VALUE;
                        setState(10);
                        logger.i(TAG, "onOpen " + description + " " + Integer.toBinaryString(OkhttpWebSocket.this.state));
                        listenerDispatcher.onOpen(0);
                    } else {
                        idleSince = System.currentTimeMillis();
                        setState(6);
                        logger.w(TAG, "onOpen but user not started, don't notify " + description + " " + Integer.toBinaryString(OkhttpWebSocket.this.state));
                    }
                } else {
                    if (isIdle()) {
                        logger.i(TAG, "onOpen but already idle" + description);
                    } else {
                        destroy();
                    }
                }
            }
            // Runs outside the lock on every open, including the idle and destroy branches.
            onConnectSuccess();
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, String text) {
            if (!OkhttpWebSocket.this.silentLog) {
                logger.d(TAG, "onMessage String " + description);
            }
            eventListener.onMessage(text);
            listenerDispatcher.onMessage(text);

        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
            if (!OkhttpWebSocket.this.silentLog) {
                logger.d(TAG, "onMessage bytes " + description);
            }
            if (bytes != null) {
                eventListener.onMessage(bytes.toByteArray());
                listenerDispatcher.onMessage(bytes.toByteArray());
            }

        }

        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            logger.d(TAG, "onClosing " + description);
            setState(32);
            eventListener.onClosing(code, reason);
            listenerDispatcher.onClosing(code, reason);
        }

        @Override
        public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
            logger.d(TAG, "onClosed " + description);
            // 64 is the value destroy also sets, so onFailure skips a socket already at it.
            setState(64);
            eventListener.onClosed(code, reason);
            listenerDispatcher.onClosed(code, reason);
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
            logger.w(TAG, "onFailure | " + (t == null ? "null" : t.getMessage()) + " " + description);
            String reason = describeResponse(response);
            // Code 0 means no HTTP response, as when the connection itself fails.
            int code = response == null ? 0 : response.code();
            eventListener.onFailure(t, code, reason);
            int failResult;
            // A throw counts as result 0; only 0 tears the socket down and tells the session, and
            // any other result returns with no state change or session notice.
            try {
                failResult = onConnectFailed(t);
            } catch (Throwable throwable) {
                logger.w(TAG, "onConnectFailed | " + throwable.getMessage() + " " + description);
                failResult = 0;
            }
            if (failResult == 0) {
                if (OkhttpWebSocket.this.state != 64) {
                    setState(16);
                    destroy();
                    listenerDispatcher.onFailure(t, response != null ? response.code() : 0, reason);
                }
            }
        }
    };


    public OkhttpWebSocket(final ConnectionPool connectionPool,
                           OkHttpClient okHttpClient,
                           IConnectionPolicy connectionPolicy,
                           IHostSelector hostSelector,
                           Looper appLooper,
                           boolean reusable,
                           boolean keepAlive,
                           int connectTimeout,
                           int socketId) {
        super(keepAlive, hostSelector);
        this.connectionPolicy = connectionPolicy;
        this.connectionPool = connectionPool;
        webSocketId = socketId;
        logger = LoggerManager.getLogger(socketId);
        this.okHttpClient = okHttpClient;
        this.reusable = reusable;
        this.keepAlive = keepAlive;
        this.idleSince = System.currentTimeMillis();
        this.connectTimeoutMillis = connectTimeout;
        listenerDispatcher = new ListenerDispatcher();
    }

    private okhttp3.WebSocket connect(Request request, okhttp3.WebSocketListener listener) {
        // A nonzero timeout rebuilds the client and replaces the field, so connectTimeout reports
        // it; 0 keeps the given client's own timeout.
        if (connectTimeoutMillis != 0) {
            OkHttpClient.Builder builder = okHttpClient.newBuilder();
            builder.connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
            okHttpClient = builder.build();
        }

        // State 1 is set before newWebSocket so callbacks arriving on another thread find the
        // socket marked connecting.
        setState(1);
        eventListener.onStart();

        return okHttpClient.newWebSocket(request, listener);
    }

    private synchronized void setIntoIdle() {
        // Only an open socket can go idle; e.g. 10 (1010b) & ~8 leaves 2, and 4 | 2 gives 6
        // (110b).
        if (checkState(2)) {
            long timestamp = System.currentTimeMillis();
            logger.i(TAG, "setIntoIdle " + timestamp + " " + description);
            idleSince = timestamp;
            // 去掉使用中标记，置为空闲
            int notInUseState = this.state & ~8;
            setState(4 | notInUseState);
        }
    }

    public synchronized void ping(String message) {

    }

    public synchronized void realClose() {
        webSocket.close(WS_PROTOCOL_CLOSE, null);
    }

    public boolean send(String msg) {
        if (webSocket == null) {
            return false;
        }
        if (msg == null) {
            return false;
        }
        // Data goes only on an open socket; OkHttp's send can still return false if the message
        // cannot be queued.
        if (!checkState(2)) {
            return false;
        }
        return webSocket.send(msg);
    }

    public boolean send(byte[] data) {
        if (webSocket == null) {
            return false;
        }
        if (data == null) {
            return false;
        }
        if (!checkState(2)) {
            return false;
        }
        return webSocket.send(ByteString.of(data));
    }

    @Override
    public Request request() {
        return originalRequest;
    }

    @Override
    public boolean isIdle() {
        return checkState(4);
    }

    @Override
    public int getId() {
        return webSocketId;
    }

    @Override
    public long idleAtTime() {
        return this.idleSince;
    }

    @Override
    public long connectTimeout() {
        return okHttpClient.connectTimeoutMillis();
    }

    @Override
    public boolean isAvailable(Uri uri) {
        // Only scheme, authority and path are compared, so queries are ignored; e.g. wss +
        // api-ali.host + /asr becomes wssapi.host/asr, equal to an old wssapi.host/asr. Every
        // suffix occurrence is removed, and any exception, such as no request yet, returns false.
        try {
            Uri origin = Uri.parse(this.originalRequest.url().toString());
            String newParam = uri.getScheme()+uri.getAuthority()+uri.getPath();
            String oldParam = origin.getScheme()+origin.getAuthority()+origin.getPath();
            logger.i(TAG, StringUtils.concat("state ",Integer.toBinaryString(state)," new | ",newParam, " old | ",oldParam," ",description));
            boolean result = true;
            if (this.connectionPolicy != null) {
                result = this.connectionPolicy.isAvailable(uri, origin);
            }
            if(result){
                newParam = newParam.replace(ALI_SUFFIX,"");
                oldParam = oldParam.replace(ALI_SUFFIX,"");
                result = newParam.equals(oldParam);
            }
            return result && (isIdle() || checkState(1));
        } catch (Exception e) {
            logger.w(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * The listener is replaced first, so a socket still connecting delivers its later onOpen to
     * the newest caller.
     */
    @Override
    public synchronized void doConnect(Request request, WebSocketListener listener) {
        /*** 总是把最新的listener设置进去 */
        listenerDispatcher.setListener(listener);
        /*** 未连接到服务器 */
        if (this.state == 0) {
            // The request is recorded only on the first handshake; a reused socket keeps its
            // original request for isAvailable.
            originalRequest = request;
            description = NetUtils.formatForLog(originalRequest.url().toString()) + " " + webSocketId;
            String connectState = getRetryCount() > 0 ? "reconnect " : "connect ";
            String log = connectState + "建立握手连接" + " retry=" + getRetryCount() + " host=" + request.url().host() + " " + description;
            logger.i(TAG, log);
            webSocket = connect(request, socketListener);
        } else if (checkState(2)) { //已经建立连接，复用现有连接,分发onOpen事件
            logger.i(TAG, "connect 复用已经打开的连接，回调onOpen " + description);
            // setIntoUse acts only on an idle socket; onOpen(1) marks a reused connection, unlike
            // the 0 sent after a fresh handshake.
            setIntoUse();
            eventListener.onStart();
            eventListener.onOpen(true);
            listenerDispatcher.onOpen(1);
        } else if (checkState(1)) {
            logger.i(TAG, "正在连接... " + description);
            eventListener.onStart();
        } else {
            // Any other state, such as closing or closed, gets no connection and no callback.
            logger.w(TAG, "not healthy conn ... " + description + " " + Integer.toBinaryString(this.state));
        }
    }

    @Override
    public synchronized void setIntoUse() {
        // From idle only: state becomes 10 and idleSince stays Long.MAX_VALUE until setIntoIdle
        // stamps a new time.
        if (isIdle()) {
            idleSince = Long.MAX_VALUE;
            setState(10);
            logger.i(TAG, "setIntoUse " + description);
        }
    }

    /**
     * Returns false with no socket, before any connect, or when a connecting reusable keep-alive
     * socket is left to finish; otherwise true.
     */
    public synchronized boolean close(int protocolCode, String reason) {
        // Cleared first so a handshake that completes later parks the socket idle instead of
        // reporting open.
        started = false;
        if (webSocket == null) {
            return false;
        }
        if (state == 0) {
            return false;
        }
        /*** 协议取消且仍在连接中时转入空闲，留待复用 */
        if (reusable && protocolCode == WS_PROTOCOL_CANCEL) {
            if (checkState(1) && keepAlive) {
                // With started false, a still-connecting socket that opens later is set to state 6
                // by onOpen.
                setIntoIdle();
                return false;
            }
        }
        // isHealthy comes from the superclass; in these branches the session listener is told of
        // the close and then detached.
        if (!checkState(1) && isHealthy()) {
            if (protocolCode == WS_PROTOCOL_CANCEL) {
                if (reusable) {
                    this.listenerDispatcher.onClosed(protocolCode, "session end");
                    eventListener.onClosed(protocolCode, "session end");
                    this.listenerDispatcher.setListener(null);
                    setIntoIdle();
                } else {
                    this.listenerDispatcher.onClosed(protocolCode, "not in pool");
                    eventListener.onClosed(protocolCode, "not in pool");
                    this.listenerDispatcher.setListener(null);
                    logger.i(TAG, "not in pool | destroy " + description);
                    destroy();
                }
            }
            // Any code other than cancel and USER_STOP returns true without changing state.
            if (protocolCode == USER_STOP) {
                logger.i(TAG, "client call | destroy " + description);
                this.listenerDispatcher.onClosed(protocolCode, "client call");
                eventListener.onClosed(protocolCode, "client call");
                this.listenerDispatcher.setListener(null);
                destroy();
            }
            return true;
        } else {
            logger.i(TAG, "unHealthy state " + state + " code " + protocolCode + " " + description);
            // A connecting socket not parked above, or an unhealthy one, is destroyed whatever the
            // code.
            destroy();
            return true;
        }
    }

    @Override
    public synchronized void destroy() {
        int oldState = this.state;
        boolean isConnecting = false;
        // Bit 1 of the old state marks a handshake in progress, which is cancelled as well as
        // closed.
        if ((oldState & 1) != 0) {
            isConnecting = true;
        }
        // 64 is set before listeners are told, so a second destroy skips the pool removal.
        setState(64);
        logger.e(TAG, "destroy | state " + Integer.toBinaryString(oldState) + " " + description + " "+String.valueOf(webSocket.hashCode()));
        if (isConnecting) {
            logger.i(TAG, "socket --cancel-- " + description);
            webSocket.cancel();
            listenerDispatcher.onClosed(1003, "cancel ");
            eventListener.onClosed(1003, "cancel ");
        }
        if (oldState != 64) {
            connectionPool.removeConnection(this);
        }
        if (webSocket != null) {
            logger.i(TAG, "socket close(1000, null) ");
            webSocket.close(WS_PROTOCOL_CLOSE, null);
        }
    }

    public void cancel() {
        started = false;
        if (webSocket == null) {
            return;
        }
        // started is cleared regardless; cancelling happens only on an open socket.
        if (!checkState(2)) {
            return;
        }
        // OkHttp's cancel releases the connection at once and discards queued messages.
        webSocket.cancel();
        webSocket.close(USER_STOP, null);
        logger.d(TAG, "OkhttpWebSocket cancel");
    }

    /**
     * Parses the text as JSON and replaces a non-empty data.audio value with a placeholder before
     * logging; non-JSON text is logged as is.
     */
    private void handleTextMessage(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null && !TextUtils.isEmpty(data.optString("audio"))) {
                data.put("audio", "xxxx");
            }
            logger.d(TAG, "onMessage string text " + jsonObject.toString());
        } catch (JSONException exception) {
            logger.d(TAG, "onResult | " + msg);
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
            this.started = true;
            if (isIdle()) {
                setIntoUse();
                listenerDispatcher.onOpen(0);
            }
        }
    }

    public void setWebSocketEventListener(WebSocketEventListener listener) {
        this.eventListener = listener == null ? WebSocketEventListener.EMPTY : listener;
    }
}

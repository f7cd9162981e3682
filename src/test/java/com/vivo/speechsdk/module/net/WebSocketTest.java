/*
 * Runs every test twice, once with OkhttpWebSocket and once with the module's WebSocket, against a
 * MockWebServer upgrade that greets, echoes texts and answers closes. Session callbacks and
 * WebSocketEventListener step callbacks are both written as strings to one queue. expect reads
 * that queue in order while idling the main looper the sockets post to, and what the server
 * receives goes to a second queue. The tests cover frames of every length size, start after the
 * handshake, reuse of a closed connection through ConnectionPool, cancel, and a retry of a failed
 * handshake on the selector's host.
 */
package com.vivo.speechsdk.module.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.vivo.speechsdk.module.api.net.IHostSelector;
import com.vivo.speechsdk.module.api.net.WebSocketEventListener;
import com.vivo.speechsdk.module.api.net.WebSocketListener;
import com.vivo.speechsdk.module.net.websocket.AbstractConnection;
import com.vivo.speechsdk.module.net.websocket.ConnectionPool;
import com.vivo.speechsdk.module.net.websocket.OkhttpWebSocket;
import com.vivo.speechsdk.module.net.websocket.WebSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

/** Each job runs for both websockets, OkhttpWebSocket and WebSocket. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebSocketTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        // The string names each run and, through the constructor, picks which class is built.
        return asList(new Object[]{"OkhttpWebSocket"}, new Object[]{"WebSocket"});
    }

    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * True for the WebSocket class; it chooses the class in socket and gates the ping and pong
     * checks.
     */
    private final boolean vivo;
    /**
     * Both listeners write here, so the order of step events against session events can be
     * asserted.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * What the server side received, read with a timeout because it arrives on the server's
     * thread.
     */
    private final BlockingQueue<String> peer = new LinkedBlockingQueue<>();
    private final ConnectionPool pool = new ConnectionPool();
    /**
     * Every socket's reuse policy returns this value, so setting it to false makes the pool refuse
     * to hand a connection back.
     */
    private volatile boolean policyAllows = true;

    public WebSocketTest(String kind) {
        vivo = kind.equals("WebSocket");
    }

    /** The server's side: greets, records what arrives and answers a close. */
    private final okhttp3.WebSocketListener serverSide = new okhttp3.WebSocketListener() {
        // The welcome sent on open is the first message every session expects to receive.
        @Override public void onOpen(okhttp3.WebSocket ws, Response response) { ws.send("welcome"); }
        // Only the length is recorded, which keeps the 70000-character text out of the assertion
        // message, and then the text is echoed back.
        @Override public void onMessage(okhttp3.WebSocket ws, String text) { peer.add("text " + text.length()); ws.send(text); }
        @Override public void onMessage(okhttp3.WebSocket ws, ByteString bytes) { peer.add("bytes " + bytes.utf8()); }
        // Closing with the same code completes the close exchange, and the recorded code shows
        // which code the client sent.
        @Override public void onClosing(okhttp3.WebSocket ws, int code, String reason) { peer.add("closing " + code); ws.close(code, null); }
    };

    private final WebSocketListener session = new WebSocketListener() {
        @Override public void onOpen(int reused) { events.add("open " + reused); }
        @Override public void onMessage(String text) { events.add("message " + text); }
        @Override public void onMessage(byte[] bytes) { events.add("bytes " + new String(bytes)); }
        @Override public void onClosing(int code, String reason) { events.add("closing " + code); }
        @Override public void onClosed(int code, String reason) { events.add("closed " + code + " " + reason); }
        @Override public void onFailure(Throwable t, int code, String reason) { events.add("failure " + code); }
    };

    private final WebSocketEventListener steps = new WebSocketEventListener() {
        @Override public void onStart() { events.add("e:start"); }
        @Override public void onOpen(boolean reused) { events.add("e:open " + reused); }
        @Override public void onMessage(String text) { events.add("e:message " + text); }
        @Override public void onClosed(int code, String reason) { events.add("e:closed " + code + " " + reason); }
        @Override public void onFailure(Throwable t, int code, String reason) { events.add("e:failure " + code); }
        @Override public void onPing(boolean sent, String message) { events.add("e:ping " + sent + " " + message); }
        @Override public void onPong(String payload) { events.add("e:pong " + payload); }
    };

    /**
     * Both classes take the same constructor arguments. The step listener and the pool
     * registration are set up here, before any connect.
     */
    private AbstractConnection socket(IHostSelector selector) throws Exception {
        OkHttpClient client = new OkHttpClient();
        AbstractConnection socket = vivo
                ? new WebSocket(pool, client, (newUri, oldUri) -> policyAllows, selector, Looper.getMainLooper(), true, true, 0, 1)
                : new OkhttpWebSocket(pool, client, (newUri, oldUri) -> policyAllows, selector, Looper.getMainLooper(), true, true, 0, 1);
        call(socket, "setWebSocketEventListener", steps);
        // The cast is needed because addConnection takes a PoolListener.
        pool.addConnection((ConnectionPool.PoolListener) socket);
        return socket;
    }

    /**
     * The host varies so a test can reach the server under a name the selector maps; the port is
     * always the mock server's.
     */
    private Request request(String host) {
        return new Request.Builder().url("ws://" + host + ":" + server.getPort() + "/asr").build();
    }

    /** Opens a session as the module's user does: connect, then start. */
    private AbstractConnection open() throws Exception {
        // One upgrade response is queued for each open.
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide));
        AbstractConnection socket = socket(null);
        socket.connect(request("localhost"), session);
        call(socket, "start");
        // A fresh connection reports reused false and 0, and each message reaches the step
        // listener before the session listener.
        expect("e:start", "e:open false", "open 0", "e:message welcome", "message welcome");
        return socket;
    }

    /** The two classes share no interface for these, so they are called by name. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // getMethods includes inherited public methods. The first argument is matched by
        // isInstance, or accepted when the parameter is primitive, because a boxed 1001 is never
        // an instance of int.class. This lets "ab".getBytes() pick send(byte[]) over send(String).
        // The first match wins.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0].isPrimitive()
                    || method.getParameterTypes()[0].isInstance(args[0]))) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Takes the next events in order, running the main looper the sockets' handler is on. */
    private void expect(String... wanted) throws InterruptedException {
        for (String event : wanted) {
            // A missing event fails as the wanted value against null.
            assertEquals(event, next());
        }
    }

    private String next() throws InterruptedException {
        // Up to 100 rounds of a looper idle and a 50 ms poll, about five seconds, before null is
        // returned.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void aSessionOpensSendsAndReceives() throws Exception {
        AbstractConnection socket = open();
        // 7, 16 and 64 bit frame lengths, each way
        for (int length : new int[]{2, 300, 70000}) {
            String text = String.join("", Collections.nCopies(length, "x"));
            call(socket, "send", text);
            assertEquals("text " + length, peer.poll(5, TimeUnit.SECONDS));
            expect("e:message " + text, "message " + text);
        }
        // A byte array goes out as a binary frame, which the server records as its UTF-8 text.
        call(socket, "send", "ab".getBytes());
        assertEquals("bytes ab", peer.poll(5, TimeUnit.SECONDS));
        if (vivo) {
            call(socket, "ping", "hey");
            // The ping-sent and pong events may come in either order, so they are compared as a
            // set.
            assertEquals(new HashSet<>(asList("e:ping true hey", "e:pong hey")), new HashSet<>(asList(next(), next())));
        }
    }

    @Test
    public void startAfterTheHandshakeStillOpensTheSession() throws Exception {
        // Here start is not called until after the handshake.
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide));
        AbstractConnection socket = socket(null);
        socket.connect(request("localhost"), session);
        // Without start, the handshake still completes and the welcome reaches both listeners;
        // only the session's onOpen waits.
        expect("e:start", "e:open false", "e:message welcome", "message welcome");
        call(socket, "start");
        // The session's open comes as soon as start is called, with reused 0.
        expect("open 0");
    }

    @Test
    public void closeKeepsTheConnectionForTheNextUserUntilTheClientStops() throws Exception {
        AbstractConnection socket = open();
        // The pool is searched by URI, built from the socket's own request URL.
        Uri uri = Uri.parse(socket.request().url().toString());

        // A close with 1001 reports "session end" to both listeners, yet the pool can still return
        // the socket.
        call(socket, "close", 1001, null);
        expect("closed 1001 session end", "e:closed 1001 session end");
        // With the policy refusing, even the same URI gets nothing from the pool.
        policyAllows = false;
        assertNull(pool.get(uri));
        policyAllows = true;
        // A different path finds nothing, while host localhost-ali with path /asr and a query gets
        // this same socket back.
        assertNull(pool.get(Uri.parse("http://localhost:" + server.getPort() + "/tts")));
        assertSame(socket, pool.get(Uri.parse("http://localhost-ali:" + server.getPort() + "/asr?id=2")));
        // Reconnecting a pooled socket reports reused true and 1; the WebSocket class first
        // reports a pong.
        socket.connect(request("localhost"), session);
        if (vivo) {
            expect("e:pong 11");
        }
        expect("e:start", "e:open true", "open 1");

        // A close with 1002 reports "client call", then the connection itself closes with 1000 and
        // an empty reason. The server sees 1000, and the pool no longer holds the socket.
        call(socket, "close", 1002, null);
        expect("closed 1002 client call", "e:closed 1002 client call", "e:closed 1000 ");
        assertEquals("closing 1000", peer.poll(5, TimeUnit.SECONDS));
        assertNull(pool.get(uri));
    }

    @Test
    public void cancelStopsAnOpenConnection() throws Exception {
        AbstractConnection socket = open();
        // cancel reports failure with code 0 to both listeners and drops the socket from the pool.
        call(socket, "cancel");
        expect("e:failure 0", "failure 0");
        assertNull(pool.get(Uri.parse(socket.request().url().toString())));
    }

    @Test
    public void aFailedHandshakeIsRetriedOnTheSelectorsHostBeforeItFails() throws Exception {
        // One 404 for each attempt: the first on the request's host, the retry on the selector's.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        AbstractConnection socket = socket(host -> host.equals("localhost") ? "127.0.0.1" : null);
        socket.connect(request("localhost"), session);
        call(socket, "start");

        // The step listener sees each attempt's start and failure, while the session hears only
        // the final failure.
        expect("e:start", "e:failure 404", "e:start", "e:failure 404", "failure 404");
        // The Host headers show that the first attempt used the request's host and the retry used
        // the selector's.
        assertEquals("localhost:" + server.getPort(), server.takeRequest().getHeader("Host"));
        assertEquals("127.0.0.1:" + server.getPort(), server.takeRequest().getHeader("Host"));
    }
}

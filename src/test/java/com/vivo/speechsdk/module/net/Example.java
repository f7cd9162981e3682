/*
 * Exercises the network module against a local MockWebServer, printing instead of asserting. It
 * makes one blocking HTTP request through HttpClient. It then opens the module's WebSocket against
 * an echoing upgrade, sends a text and closes. Last, it takes the same connection back from the
 * ConnectionPool for a second connect before closing for good and shutting the server down.
 */
package com.vivo.speechsdk.module.net;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.vivo.speechsdk.module.api.net.Req;
import com.vivo.speechsdk.module.api.net.Resp;
import com.vivo.speechsdk.module.api.net.WebSocketListener;
import com.vivo.speechsdk.module.net.http.HttpClient;
import com.vivo.speechsdk.module.net.utils.LogInterceptor;
import com.vivo.speechsdk.module.net.websocket.ConnectionPool;
import com.vivo.speechsdk.module.net.websocket.WebSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The network library's example against a local server (MockWebServer), with Robolectric as the
 * Android host. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MockWebServer server = new MockWebServer();
        // The server answers in queued order: the HTTP request gets this JSON body and the next
        // request is upgraded to a websocket.
        server.enqueue(new MockResponse().setBody("{\"result\":\"ok\"}"));
        // The server side echoes each text with "echo " in front and answers a close by closing
        // with the same code.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new okhttp3.WebSocketListener() {
            @Override
            public void onMessage(okhttp3.WebSocket ws, String text) {
                ws.send("echo " + text);
            }

            @Override
            public void onClosing(okhttp3.WebSocket ws, int code, String reason) {
                ws.close(code, null);
            }
        }));

        // LogInterceptor writes requests and responses to the Android log, which the
        // ShadowLog.stream setting above sends to standard output.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LogInterceptor()).build();
        Resp resp = new HttpClient(client).request(new Req(server.url("/status").toString()));
        System.out.println("http: " + resp.getCode() + " " + resp.getBody());

        ConnectionPool pool = new ConnectionPool();
        WebSocketListener listener = new WebSocketListener() {
            @Override public void onOpen(int reused) { System.out.println("ws: open, reused=" + reused); }
            @Override public void onMessage(String text) { System.out.println("ws: message " + text); }
            @Override public void onMessage(byte[] bytes) { System.out.println("ws: " + bytes.length + " bytes"); }
            @Override public void onClosing(int code, String reason) { System.out.println("ws: closing " + code); }
            @Override public void onClosed(int code, String reason) { System.out.println("ws: closed " + code + " " + reason); }
            @Override public void onFailure(Throwable t, int code, String reason) { System.out.println("ws: failure " + t); }
        };
        Request request = new Request.Builder().url(server.url("/asr").toString()).build();
        // Passes null where WebSocketTest passes a reuse policy and a host selector; the callbacks
        // are handled on the main looper.
        WebSocket socket = new WebSocket(pool, client, null, null, Looper.getMainLooper(), true, true, 0, 1);
        // Registering with the pool is what lets pool.get hand this socket back after it is
        // closed.
        pool.addConnection(socket);
        socket.connect(request, listener);
        socket.start();
        // The main looper is not idled until the loop below, so the listener's prints from this
        // first session may only appear there.
        Thread.sleep(500);
        socket.send("hello");
        Thread.sleep(500);
        socket.close(WebSocket.WS_PROTOCOL_CANCEL, null);

        // the next user gets the same connection back from the pool
        WebSocket reused = pool.get(Uri.parse(request.url().toString()));
        reused.connect(request, listener);
        // Ten rounds of a 50 ms sleep and a looper idle give the reconnect time to finish and let
        // its posted callbacks run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reused.close(WebSocket.USER_STOP, null);
        // The pause lets the close exchange with the server complete before the server is shut
        // down.
        Thread.sleep(500);
        server.shutdown();
    }
}

/*
 * Tests HttpClient, which wraps an OkHttpClient, against a MockWebServer that each test fills with
 * queued responses. It covers blocking requests that return a Resp, and asynchronous ones that
 * report through Callback. Failure shows as a null result or code 0. It also covers cancelling one
 * call or all calls in flight, and posting one block of a file through ReqMultiBody. The shared
 * LogInterceptor is checked to log text bodies and to pass binary ones through unchanged.
 */
package com.vivo.speechsdk.module.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vivo.speechsdk.module.api.net.Callback;
import com.vivo.speechsdk.module.api.net.Req;
import com.vivo.speechsdk.module.api.net.ReqMultiBody;
import com.vivo.speechsdk.module.api.net.Resp;
import com.vivo.speechsdk.module.net.http.HttpClient;
import com.vivo.speechsdk.module.net.utils.LogInterceptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * As a rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LogInterceptor()).build();
    private final HttpClient http = new HttpClient(client);
    /**
     * Callback results come from another thread; the blocking queue lets a test wait for them with
     * a timeout.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Turns each outcome into one line, such as "response 200 async" or "failure 0 ...", so a test
     * compares strings.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Req req, int code, String msg) {
            results.add("failure " + code + " " + msg);
        }

        @Override
        public void onResponse(Req req, Resp resp) {
            results.add("response " + resp.getCode() + " " + resp.getBody());
        }
    };

    @Test
    public void getAndPostComeBackWithCodeHeadersAndBodyWhileTheLogShowsThem() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Id", "7").setBody("created"));
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setBody("async"));

        // Responses are served in queue order, so this GET gets 201 with X-Id, the POST gets
        // "posted" and the async call gets "async".
        Resp get = http.request(new Req(server.url("/a?key=1").toString()).header("Token", "t1"));
        Resp post = http.request(new Req(server.url("/b").toString()).post("hello".getBytes(), "text/plain"));
        http.request(new Req(server.url("/c").toString()), callback);

        assertEquals(201, get.getCode());
        assertEquals("created", get.getBody());
        // Header names come back lower-cased and map to lists of values, so "X-Id: 7" reads as
        // x-id to ["7"].
        assertEquals(Arrays.asList("7"), get.getHeaders().get("x-id"));
        assertEquals("posted", post.getBody());
        assertEquals("response 200 async", results.poll(5, TimeUnit.SECONDS));
        // The two blocking calls returned before the async one was sent, so the server recorded
        // them first, in the order GET and then POST.
        RecordedRequest first = server.takeRequest();
        assertEquals("GET /a?key=1", first.getMethod() + " " + first.getPath());
        assertEquals("t1", first.getHeader("Token"));
        RecordedRequest second = server.takeRequest();
        assertEquals("POST hello", second.getMethod() + " " + second.getBody().readUtf8());
        assertTrue(ShadowLog.getLogsForTag(LogInterceptor.TAG).stream().anyMatch(l -> l.msg.equals("response body:created")));
        // After all three calls are done, HttpClient's calls map is empty, so finished calls are
        // not left in it.
        assertEquals(0, ((Map<?, ?>) ReflectionHelpers.getField(http, "calls")).size());
    }

    @Test
    public void aBinaryBodyPassesTheLogUnchanged() throws Exception {
        // These bytes are not valid UTF-8 and include a zero, so the body read after the
        // interceptor must match them exactly.
        byte[] audio = {(byte) 0xff, (byte) 0xfe, 0, (byte) 0x80, 0x41};
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/pcm").setBody(new Buffer().write(audio)));

        assertArrayEquals(audio, client.newCall(new Request.Builder().url(server.url("/tts").toString()).build()).execute().body().bytes());
    }

    @Test
    public void aClosedPortGivesNullAndOnFailureWithCode0() throws Exception {
        // The URL is taken before shutdown, so both requests go to a port where nothing listens.
        String url = server.url("/").toString();
        server.shutdown();

        // A blocking request returns null, while the async request reports code 0 through
        // onFailure.
        assertNull(http.request(new Req(url)));
        http.request(new Req(url), callback);
        assertTrue(results.poll(5, TimeUnit.SECONDS).startsWith("failure 0 "));
    }

    @Test
    public void cancelStopsACallInFlight() throws Exception {
        // Two slow responses, one for each half of the test; the two-second header delay keeps
        // each call in flight while it is cancelled.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        Req req = new Req(server.url("/slow").toString());
        http.request(req, callback);
        // takeRequest waits until the request has reached the server, so the cancel hits a call in
        // flight rather than one not yet sent.
        server.takeRequest();
        http.cancel(req);
        assertTrue(results.poll(5, TimeUnit.SECONDS).startsWith("failure 0 "));

        // The blocking request gets its own thread because it would hold the test thread. cancel()
        // with no argument stops it as well, making it return null.
        new Thread(() -> results.add("blocking " + http.request(new Req(server.url("/slow").toString())))).start();
        server.takeRequest();
        http.cancel();
        assertEquals("blocking null", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anUploadSendsOneBlockOfTheFileFromItsOffset() throws Exception {
        // A seeded Random makes the 12000 bytes the same on every run.
        byte[] content = new byte[12000];
        new Random(1).nextBytes(content);
        File file = File.createTempFile("upload", ".pcm");
        Files.write(file.toPath(), content);
        // Each pair is an offset and a block size. The second pair asks for 4096 bytes from 10000,
        // but only 2000 remain.
        int[][] blocks = {{100, 6000}, {10000, 4096}};
        for (int[] block : blocks) {
            server.enqueue(new MockResponse());
            http.request(new Req(server.url("/upload").toString())
                    .post(new ReqMultiBody(file.getPath(), block[0], content.length, block[1]), "audio/pcm"));
            byte[] sent = server.takeRequest().getBody().readByteArray();
            // The bytes expected on the wire: min(6000, 11900) = 6000 for the first block and
            // min(4096, 2000) = 2000 for the second.
            int size = Math.min(block[1], content.length - block[0]);
            assertArrayEquals(Arrays.copyOfRange(content, block[0], block[0] + size), sent);
        }
    }
}

/*
 * connect starts a thread that opens the socket, sends the HTTP upgrade, checks the 101 reply, and
 * then reads frames until the peer closes. Messages, pongs, pings and the close frame are queued
 * on a single-thread writer that masks and writes each frame in order. The failed and closeSent
 * flags and the socket are guarded by this object's lock. close stops new frames from being
 * queued; fail runs once, stops the writer, closes the socket and calls onFailure. onClosed and
 * onPing reach their listeners on the writer thread.
 */
package com.vivo.speechsdk.module.net.websocket;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/**
 * The module's own websocket client (RFC 6455) over a plain or TLS socket. One thread connects and
 * reads, another writes, so no call blocks its caller; the listener hears from the reading thread.
 */
public class VivoWebSocket implements okhttp3.WebSocket {

    /**
     * The fixed GUID that RFC 6455 appends to the client key before hashing, to form
     * Sec-WebSocket-Accept.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OPCODE_CONTINUATION = 0x0;
    private static final int OPCODE_TEXT = 0x1;
    private static final int OPCODE_BINARY = 0x2;
    private static final int OPCODE_CLOSE = 0x8;
    private static final int OPCODE_PING = 0x9;
    private static final int OPCODE_PONG = 0xA;
    /**
     * Reported when a close frame carries no code; when such a close is answered, 1000 is sent in
     * its place.
     */
    private static final int CLOSE_NO_STATUS = 1005;

    private final Request request;
    private final Random random;
    /**
     * Bounds the TCP connect and each read during the handshake; reads after the handshake have no
     * timeout.
     */
    private final int timeoutMs;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final AtomicLong queueSize = new AtomicLong();
    private volatile okhttp3.WebSocketListener listener;
    private volatile PingListener pingListener;
    private volatile OutputStream out;
    /**
     * Guarded by the lock, so cancel can close it while the reading thread is blocked in connect
     * or read.
     */
    private Socket socket;
    private boolean closeSent;
    /**
     * Once true it stays true: later fail calls return at once and no more frames are queued.
     */
    private boolean failed;

    public interface PingListener {

        void onPing(boolean sent, String message);

        void onPong(String payload);
    }

    /**
     * @param timeoutMs how long the connect and the handshake may take
     */
    public VivoWebSocket(Request request, okhttp3.WebSocketListener listener, Random random, int timeoutMs) {
        this.request = request;
        this.listener = listener;
        this.random = random;
        this.timeoutMs = timeoutMs;
    }

    public void setListener(okhttp3.WebSocketListener listener) {
        this.listener = listener;
    }

    public void setPingListener(PingListener pingListener) {
        this.pingListener = pingListener;
    }

    /**
     * Starts the handshake; the client's timeouts come in through the constructor.
     */
    public void connect(OkHttpClient client) {
        new Thread(this::run, "VivoWebSocket").start();
    }

    private void run() {
        Response response = null;
        try {
            URI uri = URI.create(request.url().toString());
            boolean tls = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
            Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            // A cancel before this point has set failed and found no socket to close, so the
            // thread stops here; otherwise the socket is published for fail to close.
            synchronized (this) {
                if (failed) {
                    return;
                }
                socket = s;
            }
            s.connect(new InetSocketAddress(uri.getHost(), port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream output = s.getOutputStream();

            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            // An empty path becomes /, the raw query is kept, and Host uses the raw authority so
            // an explicit port stays.
            StringBuilder handshake = new StringBuilder("GET ")
                    .append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    .append(" HTTP/1.1\r\nHost: ").append(uri.getRawAuthority())
                    .append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: ").append(key)
                    .append("\r\nSec-WebSocket-Version: 13\r\n");
            for (Map.Entry<String, List<String>> header : request.headers().toMultimap().entrySet()) {
                for (String value : header.getValue()) {
                    handshake.append(header.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            output.write(handshake.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            output.flush();

            String status = readLine(in);
            // e.g. HTTP/1.1 101 Switching Protocols splits into three parts; a code that is not a
            // number throws NumberFormatException, which the catch turns into a failure.
            String[] parts = status.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new ProtocolException("Unexpected status line: " + status);
            }
            // Built before the header checks, so a failed handshake still hands its status to
            // onFailure.
            response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                    .code(Integer.parseInt(parts[1])).message(parts.length > 2 ? parts[2] : "").build();
            String upgrade = null;
            String accept = null;
            // Stops at the blank line; a line without a colon counts as a name with an empty
            // value, and a repeated header keeps its last value.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? line : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if ("Upgrade".equalsIgnoreCase(name)) {
                    upgrade = value;
                } else if ("Sec-WebSocket-Accept".equalsIgnoreCase(name)) {
                    accept = value;
                }
            }
            if (response.code() != 101) {
                throw new ProtocolException("Expected HTTP 101 response but was '" + status + "'");
            }
            // Accept must equal base64(SHA-1(key + GUID)), and the Upgrade value is compared
            // without regard to case.
            if (!"websocket".equalsIgnoreCase(upgrade) || !acceptKey(key).equals(accept)) {
                throw new ProtocolException("Not a websocket handshake: " + upgrade + " " + accept);
            }
            // No read timeout from here on; otherwise an idle but open socket would fail after
            // timeoutMs.
            s.setSoTimeout(0);
            // Published before onOpen, so the listener can send from inside it.
            out = output;
            listener.onOpen(this, response);
            read(in);
        } catch (IOException | RuntimeException e) {
            fail(e, response);
        }
    }

    private static String acceptKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads bytes up to LF and drops each CR, so a CRLF-ended header comes back without its
        // line end and a bare CRLF gives an empty line; end of stream throws EOFException.
        for (int b = in.readUnsignedByte(); b != '\n'; b = in.readUnsignedByte()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    /**
     * Reads frames until the peer's close; a message in several frames reaches the listener whole.
     */
    private void read(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = OPCODE_TEXT;
        while (true) {
            int head = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            // The low seven bits give the length, or 126 or 127 when a 16-bit or 64-bit length
            // follows; e.g. 126 then 0x01 0x2C means 300 bytes.
            long length = second & 0x7f;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            // A 64-bit length can be negative or too large for one array; both are refused.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new ProtocolException("Frame too large: " + length);
            }
            byte[] mask = null;
            // The high bit of the second byte marks a masked payload, which is unmasked by XOR
            // with the four key bytes in turn.
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; mask != null && i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            // The low four bits of the first byte are the opcode; its high bit marks the final
            // frame of a message.
            int opcode = head & 0x0f;
            switch (opcode) {
                case OPCODE_TEXT:
                case OPCODE_BINARY:
                    messageOpcode = opcode;
                    // fall through: the first frame of a message
                case OPCODE_CONTINUATION:
                    // Fragments collect in message: e.g. he without FIN, then a continuation llo
                    // with FIN, reaches the listener once as hello. Text is decoded only when the
                    // message is whole, so a UTF-8 character split across frames stays intact.
                    message.write(payload);
                    if ((head & 0x80) != 0) {
                        byte[] data = message.toByteArray();
                        message.reset();
                        if (messageOpcode == OPCODE_TEXT) {
                            listener.onMessage(this, new String(data, StandardCharsets.UTF_8));
                        } else {
                            listener.onMessage(this, ByteString.of(data));
                        }
                    }
                    break;
                // Answered with the same payload, unless a close was queued or the socket failed.
                // A ping between fragments leaves the half-built message untouched.
                case OPCODE_PING:
                    enqueue(OPCODE_PONG, payload);
                    break;
                case OPCODE_PONG:
                    PingListener current = pingListener;
                    if (current != null) {
                        current.onPong(new String(payload, StandardCharsets.UTF_8));
                    }
                    break;
                case OPCODE_CLOSE:
                    onCloseFrame(payload);
                    return;
                default:
                    throw new ProtocolException("Unknown opcode: " + opcode);
            }
        }
    }

    /**
     * The peer closed: the listener hears onClosing, the close is answered if it was not sent yet,
     * and onClosed follows once the socket is closed.
     */
    private void onCloseFrame(byte[] payload) {
        // Big-endian code from the first two bytes, e.g. 0x03 0xE8 is 1000; a payload shorter than
        // two bytes gives 1005.
        final int code = payload.length >= 2 ? (payload[0] & 0xff) << 8 | payload[1] & 0xff : CLOSE_NO_STATUS;
        final String reason = payload.length > 2
                ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
        listener.onClosing(this, code, reason);
        synchronized (this) {
            if (failed) {
                return;
            }
            // Answers the close unless this side already sent one, in which case enqueue refuses
            // it.
            close(code == CLOSE_NO_STATUS ? 1000 : code, null);
            // Queued behind the close frame, so the socket is closed and onClosed is heard only
            // after that frame is written.
            writer.execute(() -> {
                closeSocket();
                listener.onClosed(this, code, reason);
            });
            // closeSent is true by now, so enqueue and detectLatency never hand the shut-down
            // writer another task; work already queued still runs.
            writer.shutdown();
        }
    }

    private void fail(Throwable t, Response response) {
        synchronized (this) {
            if (failed) {
                return;
            }
            failed = true;
            writer.shutdownNow();
        }
        // Runs outside the lock. Closing the socket makes a reader blocked in the handshake or the
        // read loop throw; its fail call then returns at once, so onFailure is heard once.
        closeSocket();
        listener.onFailure(this, t, response);
    }

    private synchronized void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static byte[] closePayload(int code, String reason) {
        byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + text.length];
        // The code goes first in big-endian order (1000 becomes 0x03 0xE8), then the reason's
        // UTF-8 bytes, or nothing when the reason is null.
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, text.length);
        return payload;
    }

    private synchronized boolean enqueue(final int opcode, final byte[] payload) {
        // Checked under the lock, so nothing is queued behind a close frame or after a failure.
        if (closeSent || failed) {
            return false;
        }
        // Only messages count in queueSize(), not control frames.
        final int size = opcode == OPCODE_TEXT || opcode == OPCODE_BINARY ? payload.length : 0;
        queueSize.addAndGet(size);
        writer.execute(() -> {
            writeFrame(opcode, payload);
            queueSize.addAndGet(-size);
        });
        return true;
    }

    /**
     * Writes one masked frame; a write that fails fails the socket.
     */
    private boolean writeFrame(int opcode, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        // FIN is always set, so every message goes out as a single frame.
        frame.write(0x80 | opcode);
        int length = payload.length;
        // The length fits in 7 bits below 126; below 65536 it is 126 plus two bytes; otherwise it
        // is 127 plus eight bytes, whose top four are zero because length is an int. e.g. 300
        // becomes 0xFE 0x01 0x2C, since write keeps only the low eight bits.
        if (length < 126) {
            frame.write(0x80 | length);
        } else if (length < 65536) {
            frame.write(0x80 | 126);
            frame.write(length >> 8);
            frame.write(length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write(shift < 32 ? length >>> shift : 0);
            }
        }
        // Client frames must be masked; each frame gets a fresh random key, XORed over the payload
        // byte by byte.
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        try {
            out.write(frame.toByteArray());
            out.flush();
            return true;
        } catch (IOException e) {
            fail(e, null);
            return false;
        }
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public long queueSize() {
        return queueSize.get();
    }

    @Override
    public boolean send(String text) {
        // Returns false and sends nothing once a close frame is queued or the socket has failed.
        return enqueue(OPCODE_TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean send(ByteString bytes) {
        return enqueue(OPCODE_BINARY, bytes.toByteArray());
    }

    /**
     * Sends a ping carrying payload; the ping listener hears onPing once it is written, and onPong
     * when the peer answers.
     */
    public void detectLatency(final String payload) {
        final byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        boolean queued;
        // Makes the same checks as enqueue, but the task reports whether the write succeeded, and
        // the ping is not counted in queueSize.
        synchronized (this) {
            queued = !closeSent && !failed;
            if (queued) {
                writer.execute(() -> notifyPing(writeFrame(OPCODE_PING, data), payload));
            }
        }
        if (!queued) {
            notifyPing(false, payload);
        }
    }

    private void notifyPing(boolean sent, String payload) {
        PingListener current = pingListener;
        if (current != null) {
            current.onPing(sent, payload);
        }
    }

    @Override
    public synchronized boolean close(int code, String reason) {
        // Only queues the close frame; the socket stays open until the peer's close arrives or the
        // socket fails. A second call returns false.
        if (!enqueue(OPCODE_CLOSE, closePayload(code, reason))) {
            return false;
        }
        closeSent = true;
        return true;
    }

    /**
     * Drops the connection at once; the listener hears onFailure.
     */
    @Override
    public void cancel() {
        // Works at any stage. A run that has not yet published its socket stops there, and one
        // blocked in connect or read fails when the socket closes. onFailure is heard on the
        // calling thread.
        fail(new IOException("Canceled"), null);
    }
}

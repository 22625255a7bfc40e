/*
 * Accepts RTMP publishers on a loopback listener with an ephemeral port, running each connection
 * on its own daemon thread that reassembles chunks per chunk stream id until a whole message is
 * buffered. Command messages are decoded as AMF0 and answered in place; publish asks the backend
 * for the named channel, with any query string removed, and refuses the stream when it gets null.
 * Once a stream is granted, each later audio or video message is wrapped as an FLV tag and passed
 * to backend.record, and endPublish runs when the session ends for any reason.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Part of the backend stand-in: the RTMP ingest a stream publishes to at
 * rtmp://{serverName}/livecf/{channelName} (the GoPro path builds that address). It speaks just
 * enough RTMP for a publisher (simple handshake; connect, createStream and publish answered; chunk
 * size changes followed) and keeps the audio and video messages it receives as FLV, the stream's
 * recording, as the HTTP publish address (/live/{channel}) does.
 */
final class RtmpIngest {

    private final BackendServer backend;
    private final ServerSocket socket;

    RtmpIngest(BackendServer backend) throws IOException {
        this.backend = backend;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> session(s), "rtmp-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "rtmp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** What is known of one chunk stream: the last message header and the message being read. */
    private static final class ChunkStream {
        int length, type, streamId;
        long timestamp, tsField;
        boolean extended;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
    }

    private void session(Socket s) {
        BackendServer.Stream published = null;
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            // handshake: C0 C1 -> S0 S1 S2 -> C2 (S1 with a zero version asks for the simple form)
            in.readUnsignedByte();
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            byte[] s1 = new byte[1536];
            new Random().nextBytes(s1);
            for (int i = 0; i < 8; i++) s1[i] = 0;
            out.write(3);
            out.write(s1);
            out.write(c1);
            out.flush();
            // C2 is read and thrown away without checking that it echoes S1, which the RTMP
            // specification asks of it. S2 is C1 sent back unchanged, so no digest handshake is
            // offered.
            in.readFully(new byte[1536]);
            send(out, 2, 1, 0, int32(4096));
            int chunkSize = 128;
            Map<Integer, ChunkStream> streams = new HashMap<>();
            while (true) {
                int b0 = in.read();
                if (b0 < 0) break;
                int fmt = b0 >> 6, csid = b0 & 0x3f;
                if (csid == 0) csid = in.readUnsignedByte() + 64;
                else if (csid == 1) csid = in.readUnsignedByte() + 64 + in.readUnsignedByte() * 256;
                ChunkStream cs = streams.computeIfAbsent(csid, k -> new ChunkStream());
                boolean starts = cs.buf.size() == 0;
                if (fmt < 3) {
                    long ts = read24(in);
                    if (fmt < 2) {
                        cs.length = (int) read24(in);
                        cs.type = in.readUnsignedByte();
                        if (fmt == 0) cs.streamId = Integer.reverseBytes(in.readInt());
                    }
                    cs.extended = ts == 0xFFFFFF;
                    if (cs.extended) ts = in.readInt() & 0xFFFFFFFFL;
                    cs.tsField = ts;
                    cs.timestamp = fmt == 0 ? ts : cs.timestamp + ts;
                } else {
                    if (cs.extended) in.readInt();
                    if (starts) cs.timestamp += cs.tsField;
                }
                byte[] part = new byte[Math.min(chunkSize, cs.length - cs.buf.size())];
                in.readFully(part);
                cs.buf.write(part);
                if (cs.buf.size() < cs.length) continue;
                byte[] msg = cs.buf.toByteArray();
                cs.buf.reset();
                switch (cs.type) {
                    case 1:
                        chunkSize = readInt(msg, 0) & 0x7fffffff;
                        break;
                    case 8:
                    case 9:
                        if (published != null) backend.record(published, flvTag(cs.type, cs.timestamp, msg));
                        break;
                    case 20: {
                        List<Object> cmd = new Amf(msg).readAll();
                        String name = String.valueOf(cmd.get(0));
                        Object txn = cmd.size() > 1 ? cmd.get(1) : 0.0;
                        if (name.equals("connect")) {
                            send(out, 2, 5, 0, int32(2500000));
                            send(out, 2, 6, 0, concat(int32(2500000), new byte[]{2}));
                            send(out, 3, 20, 0, amf("_result", txn,
                                    map("fmsVer", "FMS/3,0,1,123", "capabilities", 31.0),
                                    map("level", "status", "code", "NetConnection.Connect.Success",
                                            "description", "Connection succeeded.", "objectEncoding", 0.0)));
                        } else if (name.equals("createStream")) {
                            // Every createStream call gets stream id 1, however many streams were
                            // made before, while an RTMP server would normally give each new
                            // stream its own id.
                            send(out, 3, 20, 0, amf("_result", txn, null, 1.0));
                        } else if (name.equals("publish")) {
                            String channel = String.valueOf(cmd.size() > 3 ? cmd.get(3) : "").split("\\?")[0];
                            published = backend.startPublish(channel);
                            if (published == null) {
                                send(out, 5, 20, 1, amf("onStatus", 0.0, null, map("level", "error",
                                        "code", "NetStream.Publish.BadName", "description", "No such stream")));
                                return;
                            }
                            send(out, 5, 20, 1, amf("onStatus", 0.0, null, map("level", "status",
                                    "code", "NetStream.Publish.Start", "description", channel + " is now published.")));
                        } else if (name.equals("deleteStream") || name.equals("FCUnpublish")) {
                            return;
                        }
                        break;
                    }
                    // Aggregate messages (type 22) end up here as well, so media sent inside them
                    // is never recorded. Incoming bytes are also never acknowledged, even though
                    // the peer may have announced a window size.
                    default:
                        // acknowledgements, metadata and the like need nothing
                }
            }
        } catch (IOException | RuntimeException gone) {
            // the publisher went away
        } finally {
            if (published != null) backend.endPublish(published);
        }
    }

    static byte[] flvTag(int type, long timestamp, byte[] data) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(type);
        write24(tag, data.length);
        write24(tag, timestamp & 0xFFFFFF);
        tag.write((int) (timestamp >> 24) & 0xFF);
        write24(tag, 0);
        tag.write(data, 0, data.length);
        tag.write(int32(11 + data.length), 0, 4);
        return tag.toByteArray();
    }

    /** Sends one message on a chunk stream, in chunks of 4096 bytes (the size announced first). */
    private static void send(DataOutputStream out, int csid, int type, int streamId, byte[] payload) throws IOException {
        out.write(csid);
        write24(out, 0);
        write24(out, payload.length);
        out.write(type);
        out.writeInt(Integer.reverseBytes(streamId));
        for (int off = 0; off < payload.length; off += 4096) {
            if (off > 0) out.write(0xC0 | csid);
            out.write(payload, off, Math.min(4096, payload.length - off));
        }
        out.flush();
    }

    private static long read24(DataInputStream in) throws IOException {
        return ((long) in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    private static void write24(OutputStream out, long v) {
        try {
            out.write((int) (v >> 16) & 0xFF);
            out.write((int) (v >> 8) & 0xFF);
            out.write((int) v & 0xFF);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** AMF0 encoding of numbers, booleans, strings, null and objects. */
    @SuppressWarnings("unchecked")
    private static byte[] amf(Object... values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            for (Object v : values) writeAmf(out, v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void writeAmf(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.write(5);
        } else if (v instanceof Number) {
            out.write(0);
            out.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof Boolean) {
            out.write(1);
            out.write((Boolean) v ? 1 : 0);
        } else if (v instanceof Map) {
            out.write(3);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
                out.writeShort(key.length);
                out.write(key);
                writeAmf(out, e.getValue());
            }
            out.write(new byte[]{0, 0, 9});
        } else {
            byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
            out.write(2);
            out.writeShort(s.length);
            out.write(s);
        }
    }

    /** AMF0 decoding of a command's values (objects come back as maps). */
    private static final class Amf {
        private final byte[] b;
        private int at;

        Amf(byte[] b) {
            this.b = b;
        }

        List<Object> readAll() {
            List<Object> values = new ArrayList<>();
            while (at < b.length) values.add(read());
            return values;
        }

        private Object read() {
            int type = b[at++] & 0xFF;
            switch (type) {
                case 0: {
                    long bits = 0;
                    for (int i = 0; i < 8; i++) bits = (bits << 8) | (b[at++] & 0xFF);
                    return Double.longBitsToDouble(bits);
                }
                case 1:
                    return b[at++] != 0;
                case 2:
                    return string(((b[at++] & 0xFF) << 8) | (b[at++] & 0xFF));
                case 3:
                    return object();
                case 8:
                    at += 4;
                    return object();
                case 10: {
                    int n = readInt(b, at);
                    at += 4;
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < n; i++) list.add(read());
                    return list;
                }
                case 12: {
                    int n = readInt(b, at);
                    at += 4;
                    return string(n);
                }
                case 5:
                case 6:
                    return null;
                default:
                    // AMF0 also defines types this reader does not handle, such as reference (7),
                    // date (11) and typed object (16). Reaching one throws, and the catch in
                    // session ends that connection.
                    throw new IllegalStateException("AMF0 type " + type + " not handled");
            }
        }

        private String string(int n) {
            String s = new String(b, at, n, StandardCharsets.UTF_8);
            at += n;
            return s;
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            while (true) {
                int n = ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
                // An object ends only at an empty key followed by the end marker 9. An empty key
                // followed by any other value is read as an ordinary property.
                if (n == 0 && b[at + 2] == 9) {
                    at += 3;
                    return m;
                }
                at += 2;
                String key = string(n);
                m.put(key, read());
            }
        }
    }
}

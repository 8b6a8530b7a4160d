/*
 * Stand-in for the drone (a device), written from the app's calls: a plain Java program on
 * 127.0.0.1. Control port 3333: UTF-8 lines, app -> drone "TOPIC OPERATION k=v ...", drone -> app
 * "TOPIC ERRORCODE k=v ..." (values URL-encoded). Stream: net mode 0 the app connects to 2229, net
 * mode 1 the drone connects to the app on 2224 (2225 for OPEN_PULL_RT_STREAM); frames are int format,
 * int seq, long timeUs, int length, length bytes: JPEG for video type 0, H.264 (Annex B) for video
 * type 1, encoded with the served jcodec, SPS and PPS before each key frame, a key frame every 5.
 * HTTP 8080 keeps what is POSTed under its path and serves it back on GET. Optional UDP frames for
 * the native stream library. Prints every command it gets and keeps them in received().
 * Run: java -cp target/classes:JCODEC_JAR standin.Drone [--card 0|1] [--video-type 0|1] [--net-mode 0|1]
 *      [--udp PORT [--wifi-id N]]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class Drone {
    public static final int CONTROL_PORT = 3333, STREAM_PORT = 2229, HTTP_PORT = 8080;

    private final boolean card;
    private final int videoType, netMode;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private volatile boolean recording, running;
    private volatile int streamGen; // bumped on every open, close and drop: a frame loop of an older one ends
    private volatile Socket app, streamSocket;
    private ServerSocket control, stream;
    private HttpServer http;
    private DatagramSocket udp;

    public Drone(boolean card, int videoType, int netMode) {
        this.card = card;
        this.videoType = videoType;
        this.netMode = netMode;
    }

    public void start() throws IOException {
        running = true;
        control = listen(CONTROL_PORT);
        stream = listen(STREAM_PORT);
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                files.put(path, body);
                fileTypes.put(path, String.valueOf(type));
                log("POST " + path + " " + type + " " + body.length);
                ex.sendResponseHeaders(200, -1);
            } else if (files.containsKey(path)) {
                body = files.get(path);
                ex.getResponseHeaders().set("Content-Type", fileTypes.get(path));
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        http.start();
        thread("drone-control", () -> {
            while (running) {
                try {
                    serve(control.accept());
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        });
    }

    public synchronized void stop() {
        running = false;
        streamGen++;
        for (Closeable c : new Closeable[]{control, stream, app, streamSocket, udp}) close(c);
        if (http != null) http.stop(0);
    }

    /** Every command received, as "TOPIC OPERATION k=v ..." with keys sorted; also "POST path type size" and "UDP xx". */
    public List<String> received() {
        return received;
    }

    /** Waits up to ms for a received line starting with prefix; returns it, or null. */
    public String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (String s : received) if (s.startsWith(prefix)) return s;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Sends a notification line to the app, e.g. "SD_STATUS 0 online=1". */
    public void send(String line) {
        Socket s = app;
        if (s == null) return;
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isStreamOpen() {
        return streamSocket != null;
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    public String fileType(String path) {
        return fileTypes.get(path);
    }

    /** Closes the stream as a drone that stops sending does: the app sees it end. */
    public synchronized void dropStream() {
        streamGen++;
        close(streamSocket);
        streamSocket = null;
    }

    /** Breaks the stream as a failing drone does: the app reads a connection reset. */
    public synchronized void resetStream() throws IOException {
        streamSocket.setSoLinger(true, 0);
        dropStream();
    }

    /**
     * UDP for the native stream library: [1][JPEG] to 127.0.0.1:port every 100 ms; once the app first
     * answers (to the sender's address), [2][wifiId as int32 big-endian] once (none if wifiId < 0).
     * What comes back is printed and kept as "UDP" and its bytes in hex.
     */
    public void startUdp(final int port, final int wifiId) throws IOException {
        udp = new DatagramSocket(0, loopback);
        final DatagramSocket socket = udp;
        thread("drone-udp-send", () -> {
            try {
                for (int seq = 0; running; seq++) {
                    byte[] jpeg = jpeg(320, 240, seq);
                    byte[] data = ByteBuffer.allocate(jpeg.length + 1).put((byte) 1).put(jpeg).array();
                    socket.send(new DatagramPacket(data, data.length, loopback, port));
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        });
        thread("drone-udp-receive", () -> {
            byte[] buf = new byte[2048];
            boolean sentId = wifiId < 0;
            try {
                while (running) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    StringBuilder hex = new StringBuilder("UDP");
                    for (int i = 0; i < p.getLength(); i++) hex.append(String.format(" %02x", buf[i]));
                    log(hex.toString());
                    if (!sentId) {
                        sentId = true;
                        byte[] id = ByteBuffer.allocate(5).put((byte) 2).putInt(wifiId).array();
                        socket.send(new DatagramPacket(id, id.length, loopback, port));
                    }
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    private synchronized void serve(Socket s) {
        if (!running) { // stopped while this one was being accepted
            close(s);
            return;
        }
        close(app);
        app = s;
        send("SD_STATUS 0 online=" + (card ? 1 : 0));
        send("DEVICE_INFO 0 net_mode=" + netMode + " video_type=" + videoType + " camera_type=1 front_rate=30"
                + " front_sample_rate=8000 rear_rate=30 rear_sample_rate=8000 rear_view=0");
        thread("drone-app", () -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) handle(line, s.getInetAddress());
            } catch (IOException e) {
                // app gone
            }
            close(s);
        });
    }

    private void handle(String line, InetAddress peer) throws IOException {
        String[] parts = line.trim().split(" +");
        String topic = parts[0], op = parts.length > 1 ? parts[1] : "";
        Map<String, String> params = new TreeMap<>();
        for (int i = 2; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) params.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
        }
        StringBuilder shown = new StringBuilder(topic).append(' ').append(op);
        params.forEach((k, v) -> shown.append(' ').append(k).append('=').append(v));
        log(shown.toString());
        switch (topic) {
            case "VIDEO_CTRL":
                if ("PUT".equals(op) && card) recording = "1".equals(params.get("status"));
                send("VIDEO_CTRL 0 status=" + (recording ? 1 : 0));
                break;
            case "PHOTO_CTRL":
                send("PHOTO_CTRL 0 status=" + (card ? 1 : 0));
                break;
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
                int w = toInt(params.get("w"), 640), h = toInt(params.get("h"), 480);
                final int gen;
                synchronized (this) {
                    dropStream();
                    gen = streamGen;
                }
                send(topic + " 0 format=" + videoType + " w=" + w + " h=" + h);
                int appPort = topic.equals("OPEN_RT_STREAM") ? 2224 : 2225;
                thread("drone-stream", () -> sendFrames(gen, w, h, peer, appPort));
                break;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
                dropStream();
                send(topic + " 0 status=1");
                break;
        }
    }

    private void sendFrames(int gen, int w, int h, InetAddress peer, int appPort) {
        Socket s = null;
        try {
            long end = System.currentTimeMillis() + 5000;
            while (s == null && gen == streamGen && System.currentTimeMillis() < end) {
                try {
                    if (netMode == 0) {
                        stream.setSoTimeout(200);
                        s = stream.accept();
                    } else {
                        s = new Socket(peer, appPort);
                    }
                } catch (SocketTimeoutException e) {
                    // look again
                } catch (IOException e) {
                    if (netMode == 0) return;
                    Thread.sleep(100); // the app is not listening yet
                }
            }
            synchronized (this) {
                if (s == null || gen != streamGen) return;
                streamSocket = s;
            }
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            H264 h264 = videoType == 1 ? new H264(w, h) : null;
            for (int seq = 0; gen == streamGen; seq++) {
                long at = System.currentTimeMillis();
                byte[] frame = h264 != null ? h264.encode(picture(w, h, seq)) : jpeg(w, h, seq);
                out.writeInt(videoType);
                out.writeInt(seq);
                out.writeLong(seq * 100_000L);
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
                Thread.sleep(Math.max(0, at + 100 - System.currentTimeMillis())); // 10 a second, or as fast as they are made
            }
        } catch (IOException | InterruptedException e) {
            // app gone or stream closed
        } finally {
            synchronized (this) {
                if (streamSocket == s) streamSocket = null;
            }
            close(s);
        }
    }

    static byte[] jpeg(int w, int h, int seq) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(w, h, seq), "jpg", out);
        return out.toByteArray();
    }

    /** The drone's picture: a plain colour with the frame number. */
    static BufferedImage picture(int w, int h, int seq) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(30, 90, 160));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, h / 8)));
        g.drawString("frame " + seq, w / 16, h / 4);
        g.dispose();
        return img;
    }

    /** Pictures into H.264 frames: a key frame (SPS, PPS, IDR) every 5, P frames between. */
    private static final class H264 {
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private final Transform toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420);
        private final Picture rgb, yuv;
        private final ByteBuffer buf;

        H264(int w, int h) {
            encoder.setKeyInterval(5);
            rgb = Picture.create(w, h, ColorSpace.RGB);
            // The encoder takes only pictures marked YUV420J; this one holds BT.601 studio range, as H.264 streams do.
            yuv = Picture.create(w, h, ColorSpace.YUV420J);
            buf = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
        }

        byte[] encode(BufferedImage img) {
            int[] argb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            byte[] data = rgb.getPlaneData(0); // R, G, B each less 128
            for (int i = 0; i < argb.length; i++) {
                for (int c = 0; c < 3; c++) data[3 * i + c] = (byte) ((argb[i] >> (16 - 8 * c) & 0xff) - 128);
            }
            toYuv.transform(rgb, yuv);
            buf.clear();
            ByteBuffer frame = encoder.encodeFrame(yuv, buf).getData();
            byte[] bytes = new byte[frame.remaining()];
            frame.get(bytes);
            return bytes;
        }
    }

    private void log(String line) {
        System.out.println("Drone got: " + line);
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(loopback, port));
        return s;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, Integer> o = new TreeMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], Integer.parseInt(args[i + 1]));
        Drone d = new Drone(o.getOrDefault("--card", 1) == 1, o.getOrDefault("--video-type", 0), o.getOrDefault("--net-mode", 0));
        d.start();
        if (o.containsKey("--udp")) d.startUdp(o.get("--udp"), o.getOrDefault("--wifi-id", -1));
        System.out.println("Drone on 127.0.0.1: control " + CONTROL_PORT + ", stream " + STREAM_PORT + ", http " + HTTP_PORT + " " + o);
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        Thread.currentThread().join();
    }
}

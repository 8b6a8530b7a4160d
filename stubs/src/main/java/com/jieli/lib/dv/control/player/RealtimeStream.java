/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. Receives the drone's live stream over TCP: mode 0 connects to the drone, mode 1
 * waits for the drone to connect. Each frame is int format, int seq, long timeUs, int length, then
 * length bytes; it goes to onVideo on the receiving thread and, as raw bytes, to every reader of the
 * local server tcp://127.0.0.1:6789 (what the app's player plays). Stream end (state 5) and errors
 * reach the listeners on the main thread, after isReceiving() has turned false.
 */
package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealtimeStream {

    private static final int LOCAL_PORT = 6789;

    private final int mode;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private final List<OutputStream> readers = new CopyOnWriteArrayList<>();
    private volatile boolean receiving;
    private volatile int soTimeout = 5000;
    private volatile Closeable current; // the listening or connected socket of the running stream
    private ServerSocket localServer;

    public RealtimeStream(int mode) {
        this.mode = mode;
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        listeners.add(listener);
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        listeners.remove(listener);
    }

    /** Mode 0: connects to the drone at address:port. */
    public void create(int port, String address) {
        start(port, address);
    }

    /** Mode 1: listens on port for the drone. */
    public void create(int port) {
        start(port, null);
    }

    public boolean isReceiving() {
        return receiving;
    }

    /** Read time-out of the stream (and how long mode 1 waits for the drone). */
    public void setSoTimeout(int ms) {
        soTimeout = ms;
        Closeable c = current;
        try {
            if (c instanceof Socket) ((Socket) c).setSoTimeout(ms);
        } catch (IOException ignored) {
            // the stream is ending anyway
        }
    }

    // The app sets these; frames carry their own size and timestamps, so nothing here uses them.
    public void useDeviceTimestamp(boolean use) {
    }

    public void configure(int a, int b) {
    }

    public void setResolution(int width, int height) {
    }

    public void setFrameRate(int rate) {
    }

    public void setSampleRate(int rate) {
    }

    public synchronized void close() {
        receiving = false;
        closeQuietly(current);
        current = null;
        closeQuietly(localServer);
        localServer = null;
        for (OutputStream out : readers) closeQuietly(out);
        readers.clear();
    }

    public void release() {
        close();
        listeners.clear();
    }

    private synchronized void start(final int port, final String address) {
        if (receiving) return;
        receiving = true;
        if (localServer == null) startLocalServer();
        Thread t = new Thread(() -> receive(port, address), "RealtimeStream-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void receive(int port, String address) {
        Socket socket = null;
        try {
            if (mode == 0) {
                socket = new Socket();
                current = socket;
                socket.connect(new InetSocketAddress(address, port), 5000);
            } else {
                ServerSocket server = new ServerSocket();
                current = server;
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(port));
                server.setSoTimeout(soTimeout);
                try {
                    socket = server.accept();
                } finally {
                    server.close();
                }
                current = socket;
            }
            if (!receiving) throw new EOFException(); // closed meanwhile
            socket.setSoTimeout(soTimeout);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (receiving) {
                int format = in.readInt();
                int seq = in.readInt();
                long timeUs = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                for (OnRealTimeListener l : listeners) l.onVideo(format, seq, data, timeUs, 0);
                for (OutputStream out : readers) {
                    try {
                        out.write(data);
                        out.flush();
                    } catch (IOException e) {
                        readers.remove(out);
                    }
                }
            }
        } catch (final IOException e) {
            closeQuietly(socket);
            synchronized (this) {
                if (!receiving) return; // closed by the app
                receiving = false;
                current = null;
            }
            mainHandler.post(() -> {
                for (OnRealTimeListener l : listeners) {
                    if (e instanceof EOFException) l.onStateChanged(5);
                    else l.onError(-1, e.toString());
                }
            });
        }
    }

    private void startLocalServer() {
        try {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), LOCAL_PORT));
            localServer = server;
            Thread t = new Thread(() -> {
                try {
                    while (true) readers.add(server.accept().getOutputStream());
                } catch (IOException e) {
                    // server closed
                }
            }, "RealtimeStream-local");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            localServer = null; // the player gets nothing; frames still reach the listeners
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}

/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. The control connection to the drone: TCP, one UTF-8 line per message.
 * App -> drone: "TOPIC OPERATION k=v k=v ..." (values URL-encoded). Drone -> app: "TOPIC ERRORCODE k=v ...".
 * Lines go out on one sender thread; send results, notifications and connect/loss reach the main thread.
 */
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceClient {

    /** Told on the main thread: true once connected, false when the connection fails or is lost. */
    public interface OnConnectStateListener {
        void onConnectState(boolean connected);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DeviceClient-send");
        t.setDaemon(true);
        return t;
    });
    private final List<OnNotifyListener> listeners = new CopyOnWriteArrayList<>();
    private volatile OnConnectStateListener stateListener;
    private volatile Socket socket;
    private volatile String address;

    public void setOnConnectStateListener(OnConnectStateListener listener) {
        stateListener = listener;
    }

    public void connect(final String address, final int port) {
        this.address = address;
        sender.execute(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address, port), 5000);
            } catch (IOException e) {
                postState(false);
                return;
            }
            socket = s;
            postState(true);
            Thread reader = new Thread(() -> read(s), "DeviceClient-read");
            reader.setDaemon(true);
            reader.start();
        });
    }

    public void disconnect() {
        Socket s = socket;
        socket = null;
        close(s);
    }

    public boolean isConnected() {
        return socket != null;
    }

    public String getAddress() {
        return address;
    }

    /** The drone's IP while connected, else null. */
    public String getConnectedIP() {
        Socket s = socket;
        return s != null ? s.getInetAddress().getHostAddress() : null;
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        listeners.remove(listener);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd.getTopic(), cmd.getOperation(), cmd.getParams(), response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send("PHOTO_CTRL", "PUT", null, response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        send("VIDEO_CTRL", "PUT", status(start), response);
    }

    public void tryToRequestRecordState(SendResponse response) {
        send("VIDEO_CTRL", "GET", null, response);
    }

    public void tryToSetTimeWatermark(boolean on, SendResponse response) {
        send("TIME_WATERMARK", "PUT", status(on), response);
    }

    public void tryToOpenRTStream(int cameraType, int format, int w, int h, int rate, SendResponse response) {
        Map<String, String> params = new HashMap<>();
        params.put("format", String.valueOf(format));
        params.put("w", String.valueOf(w));
        params.put("h", String.valueOf(h));
        params.put("fps", String.valueOf(rate));
        send(cameraType == 2 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM", "PUT", params, response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send(cameraType == 2 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM", "PUT", null, response);
    }

    private static Map<String, String> status(boolean on) {
        Map<String, String> params = new HashMap<>();
        params.put("status", on ? "1" : "0");
        return params;
    }

    private void send(String topic, String operation, Map<String, String> params, final SendResponse response) {
        final StringBuilder line = new StringBuilder(topic).append(' ').append(operation);
        try {
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    line.append(' ').append(e.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
            }
        } catch (IOException ignored) {
            // UTF-8 is always there
        }
        line.append('\n');
        sender.execute(() -> {
            int result = -1;
            Socket s = socket;
            // The result is posted before any answer to the line can be (read() posts under the same lock).
            synchronized (listeners) {
                if (s != null) {
                    try {
                        OutputStream out = s.getOutputStream();
                        out.write(line.toString().getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        result = 1;
                    } catch (IOException e) {
                        lost(s);
                    }
                }
                if (response != null) {
                    final int r = result;
                    mainHandler.post(() -> response.onResponse(r));
                }
            }
        });
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final NotifyInfo info = parse(line);
                if (info == null) continue;
                synchronized (listeners) {
                    mainHandler.post(() -> {
                        for (OnNotifyListener l : listeners) l.onNotify(info);
                    });
                }
            }
        } catch (IOException ignored) {
            // lost below
        }
        lost(s);
    }

    private static NotifyInfo parse(String line) throws IOException {
        String[] parts = line.trim().split(" +");
        if (parts.length < 2) return null;
        NotifyInfo info = new NotifyInfo();
        info.setTopic(parts[0]);
        try {
            info.setErrorType(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
        Map<String, String> params = null;
        for (int i = 2; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) continue;
            if (params == null) params = new HashMap<>();
            params.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
        }
        info.setParams(params);
        return info;
    }

    /** Only the current socket counts: one closed by disconnect() is not reported. */
    private synchronized void lost(Socket s) {
        close(s);
        if (socket != s) return;
        socket = null;
        postState(false);
    }

    private void postState(final boolean connected) {
        mainHandler.post(() -> {
            OnConnectStateListener l = stateListener;
            if (l != null) l.onConnectState(connected);
        });
    }

    private static void close(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}

/*
 * Stand-in for ijkplayer's IjkMediaPlayer, which no registry serves: a plain player written from
 * the app's calls. It reads the stream at its URL (tcp://host:port) on its own thread and decodes
 * nothing (a decoder is a renderer). Prepared is told when the first data arrives, completion when
 * the stream ends, an error when it can't connect or the read fails; each on the main thread, and
 * none after stop() or release().
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class IjkMediaPlayer implements IMediaPlayer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnPreparedListener onPreparedListener;
    private volatile OnCompletionListener onCompletionListener;
    private volatile OnErrorListener onErrorListener;
    private String path;
    private volatile Socket socket;
    private volatile boolean started, prepared, ended, stopped;

    // The stand-in loads no native libraries and has no native profiler: these do nothing.
    public static void loadLibrariesOnce(Object loader) { }
    public static void native_profileBegin(String name) { }
    public static void native_profileEnd() { }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        final URI uri = URI.create(path);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                read(uri.getHost(), uri.getPort());
            }
        }, "IjkMediaPlayer");
        t.setDaemon(true);
        t.start();
    }

    private void read(String host, int port) {
        Socket s = new Socket();
        socket = s;
        if (stopped) return; // stop() came first and saw no socket
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            post(MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        byte[] buf = new byte[8192];
        try {
            InputStream in = s.getInputStream();
            while (in.read(buf) > 0) {
                if (!prepared) {
                    prepared = true;
                    post(0);
                }
            }
            ended = true;
            post(1);
        } catch (IOException e) {
            ended = true;
            post(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** 0 prepared, 1 completion, otherwise an error with that extra code. */
    private void post(final int what) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                if (what == 0) {
                    if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                } else if (what == 1) {
                    if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
                } else if (onErrorListener != null) {
                    onErrorListener.onError(IjkMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, what);
                }
            }
        });
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        stopped = true;
        Socket s = socket;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    @Override
    public void release() {
        stop();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    @Override
    public boolean isPlaying() {
        return started && prepared && !ended && !stopped;
    }
}

/*
 * Exercises HttpManager's upload and download calls, and HttpLogger's switch, against the local
 * Drone's HTTP server on port 8080. Every call reports through one shared OkHttp Callback, which
 * turns each response or failure into a line on a queue. result() takes those lines in order, so a
 * test sees exactly which calls were answered.
 */
package com.mitabex.drones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.mitabex.drones.tools.HttpLogger;
import com.mitabex.drones.tools.HttpManager;
import com.mitabex.drones.utils.Dbug;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule
    public AppRule app = new AppRule();

    /** Keeps each response (code, type, body) or failure the calls get. */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
    /**
     * Runs on OkHttp's threads, which is why results is a thread-safe queue; body().string() reads
     * the body here and closes it.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            results.add("failed " + e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            results.add(response.code() + " " + response.header("Content-Type") + " " + response.body().string());
        }
    };

    /**
     * Waits up to 10 s for the next line and fails the test if none arrives.
     */
    private String result() throws InterruptedException {
        String r = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", r != null);
        return r;
    }

    /**
     * Rewrites the same cache file with the 11 bytes of "hello drone" on each call, so every
     * upload sends the same content.
     */
    private File textFile() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello drone".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @After
    public void logOff() {
        // HttpLogger's switch is static, so it is turned off after every test.
        HttpLogger.setLog(false);
    }

    @Test
    public void uploadedFileComesBackOnDownload() throws Exception {
        app.startDrone(true, 0, 0);
        app.startApp();
        HttpManager.uploadFile("/notes/note.txt", textFile().getPath(), callback);
        assertTrue(result().startsWith("200 "));
        assertArrayEquals("hello drone".getBytes(StandardCharsets.UTF_8), app.drone.file("/notes/note.txt"));
        // The drone keeps the content type it was sent, and the .txt extension made that
        // text/plain.
        assertTrue(app.drone.fileType("/notes/note.txt").startsWith("text/plain"));

        HttpManager.downloadFile("http://127.0.0.1:8080/notes/note.txt", callback);
        // The download goes by full URL rather than by path and returns the uploaded body.
        assertTrue(result().matches("200 text/plain.* hello drone"));

        HttpManager.uploadFile("/notes/note", textFile().getPath(), callback); // no extension: sent as bytes
        assertTrue(result().startsWith("200 "));
        assertArrayEquals("hello drone".getBytes(StandardCharsets.UTF_8), app.drone.file("/notes/note"));
    }

    @Test
    public void emptyUrlOrMissingFileCallsNothing() throws Exception {
        app.startDrone(true, 0, 0);
        app.startApp();
        HttpManager.downloadFile("", callback);
        HttpManager.uploadFile("", textFile().getPath(), callback);
        HttpManager.uploadFile("/notes/gone.txt", new File(textFile().getParent(), "gone.txt").getPath(), callback);
        HttpManager.uploadFile("/notes/note.txt", textFile().getPath(), callback); // the one that goes
        assertTrue(result().startsWith("200 "));
        // The first result must be the valid upload's; the wait then gives any call made for the
        // three bad requests time to reach the queue.
        Thread.sleep(200); // time for a stray call to answer
        assertEquals(0, results.size());
        // Exactly one POST reached the drone, so the bad requests were stopped before any network
        // call was made.
        assertEquals(1, app.drone.received().stream().filter(s -> s.startsWith("POST")).count());
    }

    @Test
    public void httpLoggerLogsOnlyAfterSetLog() throws Exception {
        app.startDrone(true, 0, 0);
        Dbug.openOrCloseDebug(true);
        // No startApp here, since these calls use only the drone's HTTP server. Dbug is on for
        // both calls, so setLog is the only thing that differs between them.
        HttpManager.downloadFile("http://127.0.0.1:8080/missing.txt", callback);
        assertTrue(result().startsWith("404 "));
        assertTrue(ShadowLog.getLogsForTag("okHttp").isEmpty());

        HttpLogger.setLog(true);
        HttpManager.downloadFile("http://127.0.0.1:8080/missing.txt", callback);
        assertTrue(result().startsWith("404 "));
        // The first okHttp log entry is the request line, at info level.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("okHttp").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("okHttp").get(0).msg.startsWith("--> GET http://127.0.0.1:8080/missing.txt"));
    }
}

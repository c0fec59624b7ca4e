/*
 * Exercises AudioCacheService end to end under Robolectric against a local HTTP server. The server
 * answers found paths with the nine AUDIO bytes as audio/mpeg, gives text/html under /html/ and a
 * 404 with no body under /missing/. Commands go through onStartCommand, and because Robolectric
 * only records startService calls, runStartedService runs each recorded intent in its
 * IntentService. Assertions read the recorded broadcasts and the files on disk, and each test's
 * cache files are deleted in tearDown.
 */
package com.qualador.yeojachingu.musicoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.qualador.yeojachingu.musicoffline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PKG = "com.qualador.yeojachingu.musicoffline.";
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private final List<File> files = new ArrayList<File>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the real one afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().startsWith("/html/");
            boolean found = !exchange.getRequestURI().getPath().startsWith("/missing/");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells the server to send no body, which matches the skipped write for
            // 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) body.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create() runs onCreate only; each test reaches onStartCommand through command.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (File file : files) file.delete();
    }

    private String uri(String folder) {
        // A random name keeps tests apart, and the expected cache path is recorded so that
        // tearDown removes it even when the download fails.
        String uri = base + folder + "/" + UUID.randomUUID() + ".mp3";
        files.add(new File(service.createPath(uri)));
        return uri;
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(PKG + "AudioCache.action." + action).putExtra(PKG + "extra." + extra, value), 0, 1);
        // Idling the main looper delivers whatever the service posted there before the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does Android's part for a startService call: runs the recorded intent in the named service. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService started = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent is called directly on the test thread, so the download or file work
            // is done before the next line.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts(String prefix) {
        List<String> found = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Appends the STATUS extra to a STATUS_CHANGE action, e.g. "STATUS_CHANGE QUEUED", so
            // the order of statuses can be asserted as plain strings.
            if (action.endsWith("STATUS_CHANGE")) action += " " + intent.getStringExtra(PKG + "extra.STATUS");
            // Strips the package and the prefix, so a SAVED broadcast of AudioCache becomes
            // "SAVED"; actions from other senders such as FileDownloader do not match the prefix.
            if (action.startsWith(PKG + prefix)) found.add(action.substring(PKG.length() + prefix.length()));
        }
        return found;
    }

    @Test
    public void downloadsDeletesSavesAndLoads() throws Exception {
        String uri = uri("audio");
        command("DOWNLOAD", "FROM_URI", uri);
        runStartedService();
        // The exact order is asserted: each status change comes just before the matching
        // DOWNLOADING or DOWNLOADED broadcast under the AudioCache prefix.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), broadcasts("AudioCache.broadcast."));
        String path = service.getPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));

        // Repeating the download of a cached uri is answered without running a started service.
        command("DOWNLOAD", "FROM_URI", uri);
        assertTrue(broadcasts("AudioCache.broadcast.").contains("ALREADY_IN_CACHE"));

        command("SAVE_CACHE", "FILENAME", "cache.dat");
        runStartedService();
        assertTrue(broadcasts("AudioCache.broadcast.").contains("SAVED"));
        CacheStore saved = service.cache;
        command("LOAD_CACHE", "FILENAME", "cache.dat");
        runStartedService();
        assertTrue(broadcasts("AudioCache.broadcast.").contains("LOADED"));
        // Loading replaces the cache object rather than filling the old one, and the reloaded
        // entry reports READY instead of DOWNLOADED.
        assertNotSame(saved, service.cache);
        assertEquals(path, service.getPath(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertTrue(service.isCached(uri));

        // The binder must hand back a service that sees the same entries.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertEquals(path, bound.getItem(uri).path);

        command("DELETE", "FROM_URI", uri);
        // Deletion completes asynchronously, so this polls for up to ten seconds, idling the main
        // looper so the completion can send DELETED.
        long end = System.currentTimeMillis() + 10000;
        while (!broadcasts("AudioCache.broadcast.").contains("DELETED") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcasts("AudioCache.broadcast.").contains("DELETED"));
        assertFalse(new File(path).exists());
        // After deletion the entry keeps READY but is no longer cached.
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoFile() {
        for (String folder : List.of("html", "missing")) {
            String uri = uri(folder);
            command("DOWNLOAD", "FROM_URI", uri);
            runStartedService();
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(service.isCached(uri));
            List<String> sent = broadcasts("AudioCache.broadcast.");
            // Only the last two broadcasts are checked because earlier ones come from the start of
            // this and the previous downloads.
            assertEquals(List.of("STATUS_CHANGE ERROR", "ERROR"), sent.subList(sent.size() - 2, sent.size()));
        }
    }

    @Test
    public void deleteOfAMissingFileResetsTheEntry() {
        String uri = uri("audio");
        // Registers an entry marked saved whose file was never created.
        service.setPath(uri, service.createPath(uri));
        service.setSaved(uri, true);
        // deleteCache is expected to return true without a file, to reset the entry and to send no
        // DELETED broadcast.
        assertTrue(service.deleteCache(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertFalse(broadcasts("AudioCache.broadcast.").contains("DELETED"));
    }
}

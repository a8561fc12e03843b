/*
 * Drives AudioCacheService by calling onStartCommand with its action intents, then checks the
 * files, saved maps and broadcasts that result. Work the service hands to other services,
 * FileDownloader among them, is queued by the shadow application; runStartedServices runs each
 * queued request on the test thread by calling its onHandleIntent through reflection. A
 * LocalBroadcastManager receiver records every broadcast in received, which last and waitFor
 * search. The server sends SONG for ordinary paths, a 404 for missing.mp3 and an HTML content type
 * for .html paths; for slow.mp3 it declares 3 MiB but stops after 2 MiB until resume is released.
 * The static cache maps are cleared whenever a service is stopped, so no test sees another test's
 * items.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService with FileDownloader and the cache workers, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA_PREFIX = "com.ixmevan.suararingthonmebayilucu.extra.";
    private static final String CACHE = "com.ixmevan.suararingthonmebayilucu.AudioCache.";
    private static final String DOWNLOADER_BROADCAST = "com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.";
    private static final int MIB = 1024 * 1024;
    /**
     * The body of every ordinary download, 21 bytes; downloaded files and progress totals are
     * compared against it.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Atomic because the handler runs on the server's threads, not the test's.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the slow download after its first chunk; the cancel test releases it, and tearDown
     * always does, so a blocked handler does not outlive the test.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                boolean slow = path.endsWith("slow.mp3");
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared 3 MiB is more than is sent before the pause, so the download is
                // still running while the test cancels it.
                exchange.sendResponseHeaders(200, slow ? 3 * MIB : SONG.length);
                OutputStream out = exchange.getResponseBody();
                if (slow) {
                    // The first chunk, then the rest once the test has cancelled
                    out.write(new byte[2 * MIB]);
                    out.flush();
                    // An interrupted handler returns without sending the rest or closing the
                    // exchange.
                    try { resume.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { return; }
                    out.write(new byte[MIB]);
                } else {
                    out.write(SONG);
                }
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST + "PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(CACHE + "broadcast." + action);
        // An IntentFilter matches an intent only if the filter contains all of that intent's
        // categories, so broadcasts carrying CATEGORY_DEFAULT need this line to be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
        // Drops the broadcasts from the first service's start, so each test sees only its own.
        received.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Released first, so a handler waiting on it lets go before the server stops.
        resume.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        stopCacheService();
    }

    @Test
    public void downloadLeavesTheFileAndTheSavedMapAndPlays() throws Exception {
        String url = url("song.mp3");
        // Handed over as the AUTOPLAY_INTENT; after the download it must be the first broadcast
        // the application sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(download(url).putExtra(EXTRA_PREFIX + "AUTOPLAY", true).putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", play));
        // A foreground notification is shown as soon as the download is asked for, and stopped
        // once the download ends.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();

        String path = service.getPath(url);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The last progress report is complete: 21 bytes of 21.
        assertEquals(SONG.length, last(DOWNLOADER_BROADCAST + "PROGRESS").getLongExtra(EXTRA_PREFIX + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last(DOWNLOADER_BROADCAST + "PROGRESS").getLongExtra(EXTRA_PREFIX + "TOTAL_BYTES", 0));
        assertEquals(path, last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        assertEquals("audio_cache.dat", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA_PREFIX + "FILENAME"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new service reads the saved map back
        stopCacheService();
        startCacheService();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getPath(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("song.mp3");
        start(download(url));
        runStartedServices();
        String path = service.getPath(url);

        start(new Intent(CACHE + "action.DELETE").putExtra(EXTRA_PREFIX + "FROM_URI", url));
        // DELETED is awaited by polling, for up to 5 s, rather than by running queued services.
        waitFor(CACHE + "broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // The item stays in the map and returns to READY once its file is gone.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = url("slow.mp3");
        start(download(url));
        // The queued FileDownloader request is taken off the queue so the test can run it itself.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Runs on its own thread because the handler blocks in the middle of the body, and the
        // test thread must stay free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // The first PROGRESS shows that part of the body has arrived and the download is under
        // way.
        waitFor(DOWNLOADER_BROADCAST + "PROGRESS");

        service.cancelDownload(url);
        // cancelDownload queues a request for FileDownloader; it is delivered to the instance that
        // is still busy, as a second start with id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        resume.countDown();
        // Waits at most 5 s for the worker to leave onHandleIntent.
        worker.join(5000);
        // The worker thread may have posted to loopers other than the main one, so all of them are
        // run.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        runStartedServices();
        assertFalse(new File(service.getPath(url)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        // A cancelled download must not be reported as an error.
        assertTrue(received.stream().noneMatch(b -> (CACHE + "broadcast.ERROR").equals(b.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        String url = url("song.mp3");
        start(download(url));
        runStartedServices();
        // Copies the current map into Audio473186_cache.dat, the file merged later in the test.
        start(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA_PREFIX + "FILENAME", "Audio473186_cache.dat"));
        runStartedServices();
        stopCacheService();
        // With the shared file gone, the new service starts without the item.
        app.deleteFile("audio_cache.dat");
        startCacheService();
        assertFalse(service.hasItem(url));

        // Merging reads the other file's items into the current map and then deletes that file.
        service.loadAndMerge("Audio473186_cache.dat");
        runStartedServices();
        waitFor(CACHE + "broadcast.LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertFalse(app.getFileStreamPath("Audio473186_cache.dat").exists());
        service.loadAndMerge("Audio473186_cache.dat");
        // Once the file is gone, a second merge starts no work at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadIsRecordedInTheFileThatAskedForIt() throws Exception {
        String url = url("song.mp3");
        start(download(url));
        // The current file changes before the download runs, yet the result lands in
        // audio_cache.dat, which was current when the download was asked for.
        service.setCurrent("Audio473185_cache.dat");
        runStartedServices();
        AudioCacheMap saved = AudioCacheLoader.load(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(url).state);
        assertEquals(saved.getPath(url), last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA_PREFIX + "TO_PATH"));
    }

    @Test
    public void aDownloadBeforeTheCacheFileIsSetIsKept() throws Exception {
        stopCacheService();
        // A service without setCurrent, so the download runs before any cache file is chosen.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        String url = url("song.mp3");
        start(download(url));
        runStartedServices();
        // Choosing the file afterwards must not wipe the finished download.
        service.setCurrent("audio_cache.dat");
        runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheRemoteFile() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // TO_PATH is a folder, so the file takes the URL's last segment, song.mp3, as its name.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA_PREFIX + "FROM_URI", url("song.mp3")).putExtra(EXTRA_PREFIX + "TO_PATH", folder.getPath()));
        runStartedServices();
        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        assertDownloadFails("page.html", "text/html");
    }

    @Test
    public void serverErrorFailsTheDownload() throws Exception {
        assertDownloadFails("missing.mp3", "404");
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() throws Exception {
        String url = url("song.mp3");
        start(download(url));
        runStartedServices();
        start(download(url));
        runStartedServices();
        // The second request is answered from the cache, so the server sees one hit in total.
        assertEquals(1, requests.get());
        assertEquals(service.getPath(url), last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The ERROR broadcast must name the URL and mention reason, and neither a file nor a
     * foreground notification may be left.
     */
    private void assertDownloadFails(String name, String reason) throws Exception {
        String url = url(name);
        start(download(url));
        runStartedServices();
        Intent error = last(CACHE + "broadcast.ERROR");
        assertEquals(url, error.getStringExtra(EXTRA_PREFIX + "FILE"));
        assertTrue(error.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE").contains(reason));
        assertFalse(new File(service.getPath(url)).exists());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** As a screen does once bound: the shared cache file becomes current. */
    private void startCacheService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // runStartedServices runs whatever work setting the file queued, before the test begins.
        service.setCurrent("audio_cache.dat");
        runStartedServices();
    }

    private void stopCacheService() throws Exception {
        controller.destroy();
        // Runs any work the destroyed service queued before its map is cleared below.
        runStartedServices();
        // The maps outlive the service: none is left for the next service or test
        for (String name : new String[] {"audio_cache.dat", "Audio473185_cache.dat", "Audio473186_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA_PREFIX + "FROM_URI", url);
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the services started so far on this thread, as their worker threads would, and delivers the broadcasts. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        // The main looper is idled after each request, so that request's broadcasts are delivered
        // before the next one runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // getDeclaredMethod finds onHandleIntent only where the class itself declares it;
            // setAccessible lets the protected method be called.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Each request gets a freshly created service instance.
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        }
    }

    private void waitFor(String action) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, delivering main-looper work between tries.
        for (int i = 0; i < 500 && received.stream().noneMatch(b -> action.equals(b.getAction())); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the broadcast never came.
        last(action);
    }

    private Intent last(String action) {
        // Searches from the end, so the most recent matching broadcast is returned.
        for (int i = received.size() - 1; i >= 0; i--)
            if (action.equals(received.get(i).getAction())) return received.get(i);
        fail(action + " was not broadcast");
        return null;
    }
}

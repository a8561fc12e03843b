/*
 * Tests three AsyncTasks that read track information. AssetInfoTask and FileInfoTask read tags
 * through MediaMetadataRetriever, whose Robolectric shadow is primed with tags, or with an
 * exception, for each data source. MetadataFetchTask asks a stream's server for its status page.
 * serve starts a local HttpServer that answers every path with one fixed status and body and
 * records the paths requested; stopServer shuts the last server after each test. finish waits for
 * the background work, then idles the main looper so the callback has run, and received keeps the
 * callbacks in order for the assertions.
 */
package com.ixmevan.suararingthonmebayilucu;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds TrackInfo, ShoutcastInfo, null or "url error" strings, in callback order.
     */
    private final List<Object> received = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 10 s for the background work and throws TimeoutException past that. The
        // result is delivered through the main looper, hence the idle.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves one answer on 127.0.0.1 and returns the server's base URL. */
    private String serve(final int status, final String body) throws Exception {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes("UTF-8");
            // The length is the body's byte count. For an empty body it is 0, which HttpServer
            // sends as a chunked response.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private MetadataFetchTask fetchTask() {
        return new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                received.add(info);
            }

            @Override
            public void onError(String url, int error) {
                received.add(url + " " + error);
            }
        });
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio473186/playlist_903211_417767_473186/chime_a.ogg");
        // Tags are registered for the data source built from the asset's descriptor, offset and
        // length, the same asset the task is given.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
        AssetInfoTask task = new AssetInfoTask(received::add);
        task.execute(asset);
        finish(task);
        TrackInfo info = (TrackInfo) received.get(0);
        assertEquals("Chimes Bells 2001", info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void fileTagsReachTheCallbackAndAnUnreadableFileGivesNull() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"), new IllegalArgumentException());
        FileInfoTask task = new FileInfoTask(received::add);
        task.execute("/sdcard/Music/song.mp3");
        finish(task);
        TrackInfo info = (TrackInfo) received.get(0);
        // No album was registered, so the field is null and the concatenation prints "null".
        assertEquals("Singer null 1999", info.artist + " " + info.album + " " + info.year);

        task = new FileInfoTask(received::add);
        task.execute("/sdcard/Music/bad.mp3");
        finish(task);
        // The exception registered for bad.mp3 makes the task deliver null to its callback.
        assertNull(received.get(1));
    }

    @Test
    public void streamStatusComesFromTheServers7Html() throws Exception {
        // Comma-separated fields: six numbers, then the song title. The title's own comma must
        // stay part of the title.
        String base = serve(200, "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        MetadataFetchTask task = fetchTask();
        task.execute(base + "/;stream.mp3");
        finish(task);
        // Only "/7.html" is requested, so the stream path ";stream.mp3" is replaced on the same
        // host.
        assertEquals("[/7.html]", paths.toString());
        ShoutcastInfo info = (ShoutcastInfo) received.get(0);
        assertEquals("Band - Song, live", info.getSongTitle());
        // The numbers map in order: 12 current listeners, 1 stream status, 40 peak, 100 max, 9
        // unique, 128 bitrate.
        assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
    }

    @Test
    public void anErrorAnswerGivesMinusOneAPageWithoutStatusMinusThreeThenEmpty() throws Exception {
        String missing = serve(404, "not found") + "/stream";
        MetadataFetchTask task = fetchTask();
        task.execute(missing);
        finish(task);
        // server holds only one server, and stopServer stops only the last one, so the first is
        // stopped here before the second starts.
        server.stop(0);
        String welcome = serve(200, "<html><body>Welcome</body></html>") + "/stream";
        task = fetchTask();
        task.execute(welcome);
        finish(task);
        // Each failure gives onError with its code, -1 for the 404 answer and -3 for a page
        // without the status line, and then onResult with ShoutcastInfo.empty(). The list
        // comparison relies on ShoutcastInfo's equals.
        assertEquals(Arrays.asList(missing + " -1", ShoutcastInfo.empty(), welcome + " -3", ShoutcastInfo.empty()), received);
    }

    @Test
    public void anUnreachableServerGivesMinusTwoThenEmpty() throws Exception {
        String gone = serve(200, "") + "/stream";
        // The server is stopped before the request, so nothing answers on the port and the task
        // reports -2.
        server.stop(0);
        MetadataFetchTask task = fetchTask();
        task.execute(gone);
        finish(task);
        assertEquals(Arrays.asList(gone + " -2", ShoutcastInfo.empty()), received);
    }
}

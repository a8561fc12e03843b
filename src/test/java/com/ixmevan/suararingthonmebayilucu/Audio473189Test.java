/*
 * Robolectric tests for the Audio473189 screen, whose playlist is built by
 * Audio473189_PlaylistManager requests that the screen starts. Those requests never run on their
 * own: runManager runs each one synchronously and returns its action names, so a test can assert
 * the exact LOAD, EXPAND and SAVE sequence. The track-info tests serve a live stream's status page
 * from a local HttpServer and count its requests. Every screen opened is kept, so teardown can
 * destroy it before the cache service ends.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio473189Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audio473189>> screens = new ArrayList<ActivityController<Audio473189>>();
    private HttpServer server;
    /**
     * Counts hits on the status page; a second info request must not add to it.
     */
    private int statusRequests;

    @Before
    public void bindAudioService() {
        Audio473186Test.bindAudioService();
    }

    /** LocalBroadcastManager outlives a test, so each screen left open is closed. */
    @After
    public void closeScreensAndServer() {
        for (ActivityController<Audio473189> screen : screens) {
            // Screens the test already destroyed are skipped rather than destroyed twice.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        Audio473186Test.endCacheService();
        // Stops at once, with no grace period for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Opens the screen as the dashboard's fourth item does. */
    private ActivityController<Audio473189> open() {
        screens.add(Robolectric.buildActivity(Audio473189.class, Audio473186Test.fromDashboard(3)).setup());
        return screens.get(screens.size() - 1);
    }

    /** Runs the playlist manager on each intent the screen starts, as the system would; returns their actions. */
    private List<String> runManager() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(Audio473189_PlaylistManager.class.getName())) continue;
            // Only the text after the last dot is kept, so an action ending in .LOAD is recorded
            // as LOAD.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // A fresh manager instance runs each request on the test thread, in queue order.
            Robolectric.buildIntentService(Audio473189_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            // Delivers the manager's broadcasts to the screen before the next request runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private static PlaylistAdapter rows(Audio473189 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void theFirstOpenExpandsTheListAndTheNextOpenLoadsTheSavedFile() {
        ActivityController<Audio473189> first = open();
        // The first open loads and then expands the bundled tracks; the third row is the live
        // stream.
        assertEquals("[LOAD, EXPAND]", runManager().toString());
        assertEquals("Live Stream", rows(first.get()).getItem(2).title);
        first.pause().stop().destroy();
        // Closing the screen is what saves the list.
        assertEquals("[SAVE]", runManager().toString());

        Audio473189 again = open().get();
        // The second open finds the saved file; after its load the list is saved again, and the
        // status reads SAVED.
        assertEquals("[LOAD, SAVE]", runManager().toString());
        assertEquals(PlaylistStatus.SAVED, Audio473189_PlaylistManager.getStatus(again));
        assertEquals("https://example.com/audio/remote_track.ogg", rows(again).getItem(1).url);
    }

    @Test
    public void refreshSpinsUntilTheManagerHasRebuiltTheList() {
        Audio473189 screen = open().get();
        runManager();
        AudioItem before = rows(screen).getItem(0);
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs the menu item shows an action view, which goes once EXPAND has
        // rebuilt the list.
        assertNotNull(refresh.getActionView());
        assertEquals("[EXPAND]", runManager().toString());
        assertNull(refresh.getActionView());
        // The rebuilt list holds new item objects and still has three rows.
        assertNotSame(before, rows(screen).getItem(0));
        assertEquals(3, rows(screen).getItemCount());
    }

    @Test
    public void turningTheScreenWhileAnAssetsInfoIsFetchedStillShowsIt() {
        ActivityController<Audio473189> screen = open();
        runManager();
        screen.get().onContextItemSelected(new RoboMenu(screen.get()).add(6, 0, 0, "Track info"));
        // The activity is destroyed and rebuilt while the info request is still pending.
        screen.recreate();
        // The host's part: the platform shows the restored progress dialog again before the list has
        // loaded; Robolectric keeps shown dialogs to itself, so the test shows it.
        screen.get().showDialog(3);
        runManager();
        // After the rebuild and the list's load, dialog 2 must show the first row's title.
        assertEquals("Sweep", ((TextView) shadowOf(screen.get()).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }

    /** Serves the status page on 127.0.0.1, saves a playlist naming a live stream there and opens the screen on it. */
    private Audio473189 openWithSavedStream(final int status, String page) throws Exception {
        // Encoded first, so the declared length is the byte count rather than the character count.
        final byte[] body = page.getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back below to build the
        // stream's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen is expected to ask for /7.html on the stream's host and port; the stream's
        // own path, /live, has no handler here.
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A one-track playlist saved where the screen's LOAD reads it, so the list opens on the
        // local stream.
        Playlist saved = new Playlist.PlaylistExpander(Audio473189.class.getName(), "Audio473189/playlist_903211_417767_473189")
                .addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                        new String[] {"Local Radio"}, new String[] {"On air"}, new String[] {"LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio473189_playlist.json");
        Audio473189 screen = open().get();
        runManager();
        return screen;
    }

    /** Chooses "Track info" in the first row's context menu and waits for the dialog. */
    private static Dialog askTrackInfo(Audio473189 screen) throws Exception {
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
        // Waits at most 10 s for the background lookup; the wait is skipped when no task exists.
        if (screen.trackInfoTask != null) screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSavedLiveStreamShowsItsListenersAndBitrateFromItsStatusPage() throws Exception {
        // The fields read as listeners 12, online flag 1, peak 40, max 100, unique 9, bitrate 128,
        // then the current song, as the expected text below shows.
        Dialog info = askTrackInfo(openWithSavedStream(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>"));
        assertEquals("Local Radio\n\nBand - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 12 (unique 9)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsItemAndIsNotAskedAgain() throws Exception {
        Audio473189 screen = openWithSavedStream(404, "Not found");
        Dialog info = askTrackInfo(screen);
        assertEquals("Local Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // A second ask still shows the dialog, but the page that answered 404 is not fetched
        // again.
        assertTrue(askTrackInfo(screen).isShowing());
        assertEquals(1, statusRequests);
    }
}

/*
 * Tests the four Audio<nnn>_PlaylistManager intent services. Each manager is reached through the
 * number nnn, which appears in its action names, broadcast names and preference file. manager
 * builds a fresh service for one intent and, the first time a number is seen, registers a local
 * receiver for that manager's broadcasts. handle then runs the intent and returns the short
 * broadcast names heard, each followed by its STATUS extra if it has one. The static
 * setCurrentPlaylist and getCurrentPlaylist are called through reflection because the class is
 * chosen at run time. The saved status is read back from the manager's shared preferences.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE_PREFIX = "com.ixmevan.suararingthonmebayilucu.";
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    /**
     * The numbers that already have a receiver. A second receiver for the same number would record
     * each broadcast twice.
     */
    private final Set<String> listening = new HashSet<String>();

    /** Handles the manager's intent and returns the broadcasts it sent, with their statuses. */
    private List<String> handle(IntentServiceController<? extends IntentService> controller) {
        // All receivers share heard, so it is cleared on each call to hold only this intent's
        // broadcasts.
        heard.clear();
        controller.handleIntent();
        // LocalBroadcastManager delivers through a main-thread handler, so the broadcasts arrive
        // only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** A new manager instance for the intent; its broadcasts are heard from the first one on. */
    private IntentServiceController<? extends IntentService> manager(Class<? extends IntentService> cls, String nnn, Intent intent) {
        if (listening.add(nnn)) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PACKAGE_PREFIX + "Audio" + nnn + ".PlaylistManager.broadcast." + name);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    String status = i.getStringExtra(EXTRA_PREFIX + "STATUS");
                    // Keeps the text after the last dot of the action. For example,
                    // "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
                    // becomes "PLAYLIST_NOT_LOADED STALE".
                    heard.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
                }
            }, filter);
        }
        // setClass points the intent at the chosen class. create() runs only onCreate, and the
        // intent itself waits for handle.
        return Robolectric.buildIntentService(cls, intent.setClass(context, cls)).create();
    }

    private static Intent action(String nnn, String name, String file) {
        // The file name may be null, as for CANCEL.
        return new Intent(PACKAGE_PREFIX + "Audio" + nnn + ".PlaylistManager.action." + name).putExtra(EXTRA_PREFIX + "FILENAME", file);
    }

    private String status(String nnn) {
        // Mode 0 is Context.MODE_PRIVATE. The result is null until the manager has stored a
        // status.
        return context.getSharedPreferences(PACKAGE_PREFIX + "Audio" + nnn + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private int array(String nnn, String kind) {
        // getIdentifier gives 0 when the number has no such array.
        return context.getResources().getIdentifier("Audio" + nnn + "_track_" + kind, "array", context.getPackageName());
    }

    private void expandSaveAndLoad(Class<? extends IntentService> cls, String nnn) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio" + nnn + "/playlist_903211_417767_" + nnn;
        expander.ownerClassName = PACKAGE_PREFIX + "Audio" + nnn;
        // The list is built from the folder path and owner only, with no tracks added. It is
        // installed as the manager's current list before the expand.
        Playlist partial = expander.build();
        cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, partial);
        // A play request that waits for this list gets it as soon as it is expanded.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // A play request waits for this list's id and carries a load PendingIntent for the
        // manager. The assertSame below checks that the player ends up with the manager's expanded
        // instance.
        player.get().onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID", partial.id)
                .putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent(context, cls), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent expand = action(nnn, "EXPAND", "Audio" + nnn + "_playlist.json")
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", array(nnn, "files")).putExtra(EXTRA_PREFIX + "TITLES_RES_ID", array(nnn, "titles"))
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", array(nnn, "descriptions")).putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", array(nnn, "types"));
        // EXPAND with SAVE_AFTER_EXPANDING gives exactly two broadcasts, in this order, and leaves
        // the status SAVED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(manager(cls, nnn, expand)).toString());
        assertEquals("SAVED", status(nnn));
        assertSame(cls.getDeclaredMethod("getCurrentPlaylist").invoke(null), player.get().getPlaylist());
        player.destroy();

        // The current list is cleared so that the LOAD below has to read the saved file.
        cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
        assertEquals("[PLAYLIST_LOADED]", handle(manager(cls, nnn, action(nnn, "LOAD", "Audio" + nnn + "_playlist.json"))).toString());
        assertEquals("FRESH", status(nnn));
        Playlist loaded = (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        // The loaded list must match the partial one by isSamePlaylist, keep the folder path, and
        // hold one item per entry of the files array, in order.
        assertTrue(loaded.isSamePlaylist(partial));
        assertEquals(expander.path, loaded.folder);
        assertEquals(context.getResources().getStringArray(array(nnn, "titles"))[0], loaded.getItem(0).title);
        assertEquals(context.getResources().getStringArray(array(nnn, "files")).length, loaded.size());
    }

    @Test
    public void eachManagerExpandsTheArraysSavesTheListAndLoadsItBack() throws Exception {
        // Only 473189 holds remote entries, so only its list goes through its manager in the app.
        assertTrue(Playlist.isExpandable(context, R.array.Audio473189_track_types, R.array.Audio473189_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio473185_track_types, R.array.Audio473185_track_files));
        expandSaveAndLoad(Audio473185_PlaylistManager.class, "473185");
        expandSaveAndLoad(Audio473186_PlaylistManager.class, "473186");
        expandSaveAndLoad(Audio473188_PlaylistManager.class, "473188");
        expandSaveAndLoad(Audio473189_PlaylistManager.class, "473189");
        Playlist remote = Audio473189_PlaylistManager.getCurrentPlaylist();
        // For 473189, item 1 must be cacheable and item 2 must be a live stream.
        assertTrue(remote.getItem(1).isCacheable());
        assertTrue(remote.getItem(2).type.isLiveStream());
    }

    private void write(String file, String text) throws Exception {
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
        Class<Audio473189_PlaylistManager> cls = Audio473189_PlaylistManager.class;
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(manager(cls, "473189", action("473189", "LOAD", "none.json"))).toString());
        // A minimal file saved at time 0 with no items. It is used as stale, undated-by-age and
        // cancel input.
        String old = "{\"savedAt\":0,\"id\":\"a\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}";
        write("old.json", old);
        // The save time is set an hour (3,600,000 ms) ahead. The test expects STALE here too, so a
        // save time in the future is rejected as well as an old one.
        write("future.json", old.replace("\"savedAt\":0", "\"savedAt\":" + (System.currentTimeMillis() + 3600000)));
        // action() adds no maximum-age extra, and the manager reports the file saved at 0 as
        // STALE.
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(manager(cls, "473189", action("473189", "LOAD", "old.json"))).toString());
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(manager(cls, "473189", action("473189", "LOAD", "future.json"))).toString());
        // createLoadIntent sends a maximum age of 0, which accepts a file of any age.
        assertEquals("[PLAYLIST_LOADED]", handle(manager(cls, "473189", Audio473189_PlaylistManager.createLoadIntent(context, "old.json"))).toString());
        // One item with type "CD" must make the load fail with ERROR_LOADING.
        write("broken.json", old.replace("[]", "[{\"url\":\"a.ogg\",\"type\":\"CD\"}]"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(manager(cls, "473189", Audio473189_PlaylistManager.createLoadIntent(context, "broken.json"))).toString());
        // A file without its save time
        write("undated.json", "{}");
        // Every manager must report ERROR_LOADING for "{}" and store that as its status.
        for (String nnn : NNN) {
            assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(manager(managerClass(nnn), nnn, action(nnn, "LOAD", "undated.json"))).toString());
            assertEquals("ERROR_LOADING", status(nnn));
        }
    }

    private static final String[] NNN = {"473185", "473186", "473188", "473189"};

    private static Class<? extends IntentService> managerClass(String nnn) throws Exception {
        // Class.forName throws if no such class exists. asSubclass throws ClassCastException if
        // the class is not an IntentService.
        return Class.forName(PACKAGE_PREFIX + "Audio" + nnn + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Test
    public void aCancelReportsTheNextLoadAsCancelled() throws Exception {
        write("old.json", "{\"savedAt\":0,\"id\":\"a\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}");
        IntentServiceController<? extends IntentService> controller =
                manager(Audio473185_PlaylistManager.class, "473185", action("473185", "LOAD", "old.json"));
        // CANCEL goes straight to onStartCommand before handle runs the queued LOAD. That LOAD
        // then broadcasts ERROR with CANCELLED_LOADING instead of PLAYLIST_LOADED, and stores that
        // status.
        controller.get().onStartCommand(action("473185", "CANCEL", null), 0, 1);
        assertEquals("[ERROR CANCELLED_LOADING]", handle(controller).toString());
        assertEquals("CANCELLED_LOADING", status("473185"));
    }
}

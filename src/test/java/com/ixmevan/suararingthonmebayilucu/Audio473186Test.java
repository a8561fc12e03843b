/*
 * Robolectric tests for the Audio473186 screen, plus helpers the other screen tests reuse.
 * bindAudioService and bindCacheService register real service binders with the shadow application,
 * so the screens' bindService calls connect to them. fromDashboard taps a dashboard row and
 * returns the intent that tap started. runStarted hands queued start requests to AudioService by
 * hand. The tests cover playing a tapped row, track-info error toasts, the share text and when a
 * finished playlist load auto-plays.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio473186Test {
    static final String PACKAGE_PREFIX = "com.ixmevan.suararingthonmebayilucu.";

    /** The host's part: a bindable AudioService, and every source it opens lasts one second. */
    static AudioService bindAudioService() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay,
        // so under the shadow media player a play request prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The service is created outside any activity, and onBind(null) yields its binder; any
        // screen that later binds AudioService receives this same binder from the shadow
        // application.
        IBinder binder = Robolectric.buildService(AudioService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
        bindCacheService();
        // The service is read back through the binder's serviceReference, so the test holds the
        // instance the screens are bound to.
        return (AudioService) ((ServiceBinder) binder).serviceReference.get();
    }

    static ServiceController<AudioCacheService> cache;

    /** The host's part: the screens' cache binding gets an AudioCacheService, which endCacheService ends. */
    static AudioCacheService bindCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The binding is registered for this exact intent, action plus component, so only a bind
        // that builds the same intent receives the cache service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PACKAGE_PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        return cache.get();
    }

    /** LocalBroadcastManager and the cache maps outlive a test, so the test's cache service ends with it. */
    static void endCacheService() {
        if (cache != null) cache.destroy();
        cache = null;
        // Clears the process-wide map kept under audio_cache.dat, so the next test's cache service
        // does not start with this test's items.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @After
    public void endTheCacheService() {
        endCacheService();
    }

    /** The intent a tap on the dashboard's item at position starts. */
    static Intent fromDashboard(int position) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The list must be measured and laid out first: until then RecyclerView has created no
        // view holders, and findViewHolderForAdapterPosition returns null.
        layout((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The host runs the AudioService requests the screen started; returns the last PLAY. */
    static Intent runStarted(AudioService service) {
        Intent intent, last = null;
        // Drains every queued start request; requests for other services are taken off the queue
        // and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
                // Keeps only the most recent PLAY; other actions still run but leave last
                // unchanged, and last stays null if no PLAY was started.
                last = AudioService.ACTION_PLAY.equals(intent.getAction()) ? intent : last;
            }
        }
        // Lets callbacks and broadcasts the service posted reach the screen before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /**
     * Shared check for the playlist screens: open the screen that the dashboard item at position
     * starts, find secondTitle on the second row, then tap it and expect playback, the title shown
     * and the pause button visible.
     */
    static void opensListsAndPlays(Class<? extends Activity> screenClass, int position, String secondTitle) {
        AudioService service = bindAudioService();
        Activity screen = Robolectric.buildActivity(screenClass, fromDashboard(position)).setup().get();
        assertEquals(screenClass.getName(), screen.getClass().getName());
        RecyclerView list = layout((RecyclerView) screen.findViewById(R.id.recycler));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(secondTitle, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        // The tap only queues a start request; playback begins once runStarted hands that request
        // to the service.
        runStarted(service);
        assertTrue(service.isPlaying());
        assertEquals(secondTitle, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * These tests use the group as the context action, 6 for track info and 4 for share, and the
     * id as the row.
     */
    private static RoboMenuItem contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private Audio473186 open(Intent intent) {
        return Robolectric.buildActivity(Audio473186.class, intent).setup().get();
    }

    private AudioItem item(Audio473186 screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    @Test
    public void opensFromTheDashboardAndPlaysATappedTrack() {
        opensListsAndPlays(Audio473186.class, 1, "Chime B");
    }

    @Test
    public void trackInfoErrorsEndInAToast() throws Exception {
        bindAudioService();
        Audio473186 screen = open(fromDashboard(1));
        AudioItem item = item(screen, 0);
        // A file name that cannot be opened; the expected toast quotes the url back.
        item.url = "missing.ogg";
        screen.onContextItemSelected(contextItem(6, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not get the selected item (missing.ogg)", ShadowToast.getTextOfLatestToast());

        item.type = AudioItem.Type.LIVE_STREAM;
        // Nothing is expected to answer on port 1, so the live-stream lookup fails.
        item.url = "http://127.0.0.1:1/";
        screen.onContextItemSelected(contextItem(6, 0));
        // The lookup finishes off the main thread, so the test polls up to 100 times at 50 ms,
        // about 5 s, until a second toast appears.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTrackNamesAlbumThenArtistThenYear() {
        bindAudioService();
        Audio473186 screen = open(fromDashboard(1));
        AudioItem item = item(screen, 0);
        item.artist = "Bells";
        item.album = "Chimes";
        item.year = "1999";
        screen.onContextItemSelected(contextItem(4, 0));
        assertEquals("Listening to Chime A (Chimes, Bells, 1999)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayAfterALoadNeedsAPreparingServiceNotAStoppedOne() {
        AudioService service = bindAudioService();
        // The manager's status is stored as LOADING before the screen opens, as when a load is
        // still running; the PLAYLIST_LOADED broadcast sent below then finishes that load.
        RuntimeEnvironment.getApplication().getSharedPreferences(PACKAGE_PREFIX + "Audio473186.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        Intent intent = fromDashboard(1).putExtra("AutoPlayTrack", 1);
        Intent loaded = new Intent(PACKAGE_PREFIX + "Audio473186.PlaylistManager.broadcast.PLAYLIST_LOADED");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        Audio473186_PlaylistManager.setCurrentPlaylist(playlist(PACKAGE_PREFIX + "Audio473186"));
        ActivityController<Audio473186> first = Robolectric.buildActivity(Audio473186.class, intent).setup();
        broadcasts.sendBroadcastSync(loaded);
        first.pause().stop();
        // The service was never asked to play anything, and the finished load started no PLAY.
        assertNull(runStarted(service));

        Audio473186 screen = open(intent);
        Audio473186_PlaylistManager.setCurrentPlaylist(playlist(PACKAGE_PREFIX + "Audio473186"));
        // The service is given a playlist owned by another id and told to play it, so it is
        // preparing when the second screen's load finishes.
        service.setPlaylist(playlist("another screen"));
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        broadcasts.sendBroadcastSync(loaded);
        // This time the load ends in a PLAY for index 1, the AutoPlayTrack value, and the screen
        // shows that track.
        assertEquals(1, runStarted(service).getIntExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", -1));
        assertEquals("Chime B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Builds the same tracks from the resource arrays every time; only ownerClassName changes,
     * which marks a playlist as this screen's or another's.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Audio473186/playlist_903211_417767_473186";
        expander.ownerClassName = id;
        return expander.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio473186_track_files,
                R.array.Audio473186_track_titles, R.array.Audio473186_track_descriptions, R.array.Audio473186_track_types).build();
    }
}

/*
 * Drives AudioService in Robolectric through the intents it takes in onStartCommand, and checks
 * track changes, pause, shuffle, repeat and loading another list. setUp gives every media source a
 * one-second length and records each state broadcast in states. It then binds the service to reach
 * the instance and installs a list built from the Audio473185 resource arrays. send passes an
 * intent to onStartCommand and then idles the main looper, so that callbacks and local broadcasts
 * posted by the service have run before the assertions. States pile up for the whole test, so an
 * expected sequence counts from its first request.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE_PREFIX = "com.ixmevan.suararingthonmebayilucu.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per STATE_CHANGED local broadcast, in the order of arrival, filled by the receiver
     * registered in setUp.
     */
    private final List<String> states = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: every source the player opens is registered as one second long.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Robolectric's MediaInfo takes a duration and a preparation delay: 1000 ms and 0
                // here. This is why idleFor(1000 ms) in the repeat test reaches the end of a
                // track.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(PACKAGE_PREFIX + "extra.STATE"));
            }
        }, new IntentFilter(PACKAGE_PREFIX + "broadcast.STATE_CHANGED"));
        // Creates the service, binds it with the START action and takes the instance from the
        // ServiceBinder's serviceReference. The cast fails if onBind returns any other binder
        // type.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(PACKAGE_PREFIX + "audio.action.START"))).serviceReference.get();
        playlist = build("Audio473185", "Audio473185/playlist_903211_417767_473185");
        service.setPlaylist(playlist);
    }

    private Playlist build(String id, String path) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = path;
        expander.ownerClassName = id;
        return expander.addTracks(context, R.array.Audio473185_track_files, R.array.Audio473185_track_titles,
                R.array.Audio473185_track_descriptions, R.array.Audio473185_track_types).build();
    }

    private void send(Intent intent) {
        // The flags are 0 and the start id is 1. The value the service returns is not checked.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        // Callers pass -1 for actions that name no track.
        send(new Intent(action).putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", index));
    }

    @Test
    public void playsPausesAndMovesThroughTheListAssetTracks() {
        // Index 1 of the Audio473185 arrays is titled "Tone B". The duration of 1000 comes from
        // the provider set in setUp.
        send(service.getPlayAction(), 1);
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        // Next from index 1 lands on index 0, and Previous from there returns to Tone B.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Each Play that starts a track, and each Next and Previous, gives Preparing then Playing.
        // The Play after Pause gives Playing alone, because the paused track resumes without being
        // prepared again.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing]", states.toString());
    }

    @Test
    public void aShuffledListKeepsItsCurrentTrackAndPlaysOnInItsNewOrder() {
        send(service.getPlayAction(), 1);
        AudioItem playing = service.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order must keep the playing item as the list's current item.
        playlist.shuffle();
        assertEquals(playing, playlist.getCurrentItem());
        send(service.getNextAction(), -1);
        // After a shuffle, Next follows the new order. For example, with the playing item at
        // position 3 of 4, the next item is at (3 + 1) % 4 = 0.
        assertEquals(playlist.getItem((playlist.indexOf(playing) + 1) % playlist.size()), service.getCurrentItem());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Playing the one-second track to its end with ONE_TRACK starts it again, so the index
        // stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS makes the end of the last track, index 1, wrap to index 0, and playback goes
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback and leaves the index on that track.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayRequestForAnotherListLoadsItAndPlaysOnceLoaded() {
        Intent load = Audio473185_PlaylistManager.createLoadIntent(context, "Audio473185_playlist.json");
        // The play request names a list id other than the loaded one and carries a PendingIntent
        // for its load. The service sends that intent and waits, stopped, for the list.
        send(new Intent(service.getPlayAction()).putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID", "Other")
                .putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        Playlist other = build("Other", "Audio473185/playlist_903211_417767_473185");
        // The static onPlaylistLoaded hands the list to the waiting request. Idling lets the
        // service switch to it and play track 1, as the request asked.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}

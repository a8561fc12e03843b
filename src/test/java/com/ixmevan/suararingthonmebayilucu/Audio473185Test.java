/*
 * Robolectric tests of the Audio473185 screen, driven end to end. Each test opens the screen
 * through the dashboard's first row, then acts through clicks, option menus and context menus.
 * Robolectric does not run started services on its own, so setup wires a real AudioService and a
 * cache service by hand. runStartedServices then passes each queued start intent to the matching
 * service and idles the main looper. Helpers such as click, menu and tapRow call it after each
 * action, so assertions see the state after the services have answered. Every MediaPlayer source
 * plays as three seconds, which fixes the times the tests assert.
 */
package com.ixmevan.suararingthonmebayilucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio473185Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private AudioCacheService cache;
    private Audio473185 screen;
    private RecyclerView list;

    @Before
    public void bindTheAudioService() {
        // The host's part: Robolectric's MediaPlayer plays each source (a fresh asset descriptor each
        // time) as three seconds of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mounted storage lets the ringtone actions pass their storage check; one test unmounts
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this instance's binder, so the screen and the test share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The cache service comes from Audio473186Test's helper and is ended in the @After, so no
        // test inherits another's cache.
        cache = Audio473186Test.bindCacheService();
    }

    @After
    public void endTheCacheService() {
        Audio473186Test.endCacheService();
    }

    /** Opens the screen as the dashboard does, with the launch intent's extras added. */
    private void open(int autoPlayTrack) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Clicking the dashboard's first row only records the start intent; the test then builds
        // the screen from that intent.
        layOut((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // -1 leaves the AutoPlayTrack extra out; any other value asks the screen to start that
        // track.
        if (autoPlayTrack >= 0) intent.putExtra("AutoPlayTrack", autoPlayTrack);
        screen = Robolectric.buildActivity(Audio473185.class, intent).setup().get();
        list = layOut((RecyclerView) screen.findViewById(R.id.recycler));
        // Runs whatever the screen started while opening, such as the cache loader.
        runStartedServices();
    }

    private static RecyclerView layOut(RecyclerView list) {
        // A fixed 1080x1920 measure and layout pass makes the RecyclerView create row holders;
        // without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The host's part: the services the screen started get their intents. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // An anonymous subclass whose instance initializer attaches the app as base
                // context, because onHandleIntent needs the content resolver and assets.
                new SetRingtoneService() { { attachBaseContext(app); } }.onHandleIntent(intent);
            } else if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
            // Idling after each intent lets broadcasts and posted work finish, and any service
            // started in response is picked up by the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The user's answer on the system's write-settings screen. */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    private boolean menu(int id) {
        // Returns whether the screen handled the item, which the shuffle test checks.
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        runStartedServices();
        return handled;
    }

    private void contextMenu(int group, int row) {
        // The item id is the row and the group id picks the action: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info, as the tests below use them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Only the looper is idled; tests that need the started service call runStartedServices
        // themselves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        runStartedServices();
    }

    @Test
    public void opensFromTheDashboardWithItsTracks() {
        open(-1);
        assertEquals("Ringtones 1", screen.getSupportActionBar().getTitle().toString());
        // The screen's playlist has two tracks, and row 1 is Tone B.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));
        // Nothing has played yet, so the total time formats 0 ms.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void openingMergesTheScreensOldCacheFileIntoTheSharedOne() throws Exception {
        // Writes a cache file under the screen's own name before opening; opening must merge its
        // DOWNLOADED entry into the shared cache and delete the file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://127.0.0.1/old.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio473185_cache.dat", old);
        open(-1);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("http://127.0.0.1/old.mp3").state);
        // The file may still exist when open returns, so this polls 500 times at 10 ms, up to five
        // seconds, before asserting.
        for (int i = 0; i < 500 && app.getFileStreamPath("Audio473185_cache.dat").exists(); i++) Thread.sleep(10);
        assertFalse(app.getFileStreamPath("Audio473185_cache.dat").exists());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open(-1);
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        // The 3000 ms from the media info provider gives "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Laid out again so the row is rebound after the current index changed.
        assertTrue(layOut(list).findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void transportButtonsSeekBarAndStopMenu() {
        open(-1);
        // Play with no current track starts the first track, Tone A.
        click(R.id.play);
        assertEquals("Tone A", service.getNowPlayingText());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as when the user drags the bar, so the screen seeks the service to
        // 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The item returns false yet still stores SEQUENTIAL in the screen's preferences.
        assertFalse(menu(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.ixmevan.suararingthonmebayilucu.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click on the repeat button moves one step, from one track to all tracks to off, and
        // shows a toast for each step.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        assertTrue(menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() {
        open(-1);
        menu(R.id.share);
        // With nothing playing, the share text uses the app's own name.
        assertEquals("Listening to Suara Ringthon", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 0 shares that row's track even though Tone B is the one playing.
        contextMenu(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheRingtoneThroughBothPermissionSteps() throws Exception {
        open(-1);
        // First step: write-settings access is refused, so the ringtone action shows a dialog
        // whose positive button opens the system's write-settings screen.
        canWrite(false);
        contextMenu(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        // Returning from that screen with access now granted moves on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 matches group 1, the ringtone action, so granting starts
        // SetRingtoneService.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        android.database.Cursor row = app.getContentResolver().query(ringtone, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Tone B", row.getString(row.getColumnIndex("title")));
        assertEquals(1, row.getInt(row.getColumnIndex("is_ringtone")));
        // The new MediaStore entry must hold the whole copied asset.
        assertEquals(4675, app.getContentResolver().openInputStream(ringtone).available());
    }

    @Test
    public void aFailedCopyRemovesItsSoundEntryAndSendsError() {
        open(-1);
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.ERROR));
        ((PlaylistAdapter) list.getAdapter()).getItem(0).url = "missing.ogg";
        contextMenu(1, 0);
        runStartedServices();
        assertEquals(Collections.singletonList(SetRingtoneService.ERROR), sent);
        // Neither a default ringtone nor a row titled Tone A remains after the cleanup.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        android.database.Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "title = ?", new String[] {"Tone A"}, null);
        assertEquals(0, rows.getCount());
    }

    @Test
    public void deniedPermissionOrCancelledDialogSetsNothing() {
        open(-1);
        canWrite(true);
        contextMenu(2, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Denying storage on request 2, the notification action, must start no service.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        canWrite(false);
        contextMenu(3, 0);
        // Cancelling the write-settings dialog, then a result for an unrelated request 50 with
        // access now granted, must not resume the alarm action.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        canWrite(true);
        screen.onActivityResult(50, 0, null);
        // assertSame shows that no permission request was made after the first.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachSoundErrorGivesItsToast() {
        open(-1);
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each check fails before any service starts: unmounted storage for the alarm, no phone
        // for the ringtone and a live stream for the notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(3, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextMenu(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ((PlaylistAdapter) list.getAdapter()).getItem(0).type = AudioItem.Type.LIVE_STREAM;
        contextMenu(2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackInfoShowsProgressThenTheDetails() throws Exception {
        open(-1);
        contextMenu(6, 1);
        // Waits for the background lookup, then idles so its result reaches the main thread.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog shown is the progress dialog, and the last one holds the details.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second at 660 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The tone has no artist tag, so the artist heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void autoPlayTrackExtraAndGoToCurrentTrack() {
        // The AutoPlayTrack extra 1 starts Tone B as soon as the screen opens.
        open(1);
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}

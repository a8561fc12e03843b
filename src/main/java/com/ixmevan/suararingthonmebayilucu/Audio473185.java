/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, while a bound AudioService does the playing and a bound AudioCacheService handles
 * downloads. The list is either built at once from array resources in onCreate or, when
 * expandable, requested from Audio473185_PlaylistManager through LOAD and EXPAND intents; the
 * result comes back through the manager's static current playlist and is announced by local
 * broadcasts to PlaylistManagerReceiver. Service state reaches the screen two ways:
 * refreshPlayerState reads the service directly, and AudioServiceReceiver reacts to its
 * broadcasts. Both show the idle state, or do nothing, when the service plays a different list.
 * onStart binds both services and registers the receivers and onStop undoes that and saves an
 * expandable list, so most service fields are live only between them.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity class for the audio player.
 */
public class Audio473185 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The two dialog ids are passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog. GETTING_TRACK_INFO_DIALOG is the progress dialog, and
     * preparing it is what starts the metadata fetch. TRACK_INFO_DIALOG shows the result once
     * showTrackInfo has filled the trackInfo fields.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    // Context menu groups
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    /**
     * Each context menu item gets one of these as its group id and the track's playlist index as
     * its item id. onContextItemSelected picks the action by group id alone, so the values must
     * stay distinct from each other.
     */
    private static final int SET_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_DOWNLOAD_PLAY_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_MENU_GROUP = 13;
    private static final int PLAY_NOW_MENU_GROUP = 14;
    private static final int PLAY_LATER_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESTART_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;
    // Sound types (also used as permission request codes)
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * The sound types double as permission request codes. onRequestPermissionsResult can therefore
     * map a returned code straight back to a RingtoneManager type, and permissionRequestCode holds
     * one of these values while a request is pending.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. Its value differs from the sound types 1
     * to 3, so onActivityResult can tell this return apart and resume the parked sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    // Parent class name checker (used by isParentReachable method)
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once through
     * AppNames, and both share paths use it to build the fallback text when there is nothing else
     * to share.
     */
    int appNameResId = -1;
    private int toolbarColor;
    // Dialog for getting track info
    AudioItem trackInfoItem; // track info being fetched, or null
    String trackInfoTitle; // track info title for track
    String trackInfoAlbum; // track info album for track
    String trackInfoArtist; // track info artist for track
    String trackInfoYear; // track info year for track
    String trackInfoShoutcast; // track info shoutcast for track
    String trackInfoDescription; // track info description for track
    int trackInfoScrollY; // track info scroll position (y)
    boolean showingTrackInfo; // true if showing track info
    /**
     * The running metadata task for the track info dialog. It is kept so that cancelling the
     * progress dialog, or onDestroy, can cancel it. showTrackInfo clears it as soon as a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadStreamUrl; // URL of the last stream that answered without a status
    /**
     * Inflated content of the track info dialog. It is created in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads the scroll position of its scroll view while
     * the dialog is showing.
     */
    View trackInfoView;
    /**
     * The pair holds -1 when no sound-setting request is pending. Both are set together when a
     * permission flow starts and reset together when it ends, is refused or is cancelled, because
     * the answer arrives later through a different callback.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is compared with the no_track string to tell a
     * placeholder from a real title, and it is saved in the instance state so onCreate can show it
     * again.
     */
    private String statusText;
    private boolean playlistExpandable; // flag indicating if playlist must be expanded
    private boolean playFirstPending; // true if we must start playing playlist's first track after a playlist is loaded or expanded
    private boolean refreshNeeded; // true if button to allow user to reload tracks is required
    private boolean refreshing; // animation for refresh button
    private boolean retainingInstance; // true if retaining non-configuration instance
    /**
     * The refresh menu item. It is non-null only while the options menu shows it, and
     * startRefreshAnimation puts a progress indicator in place of its icon.
     */
    private MenuItem refreshItem;
    private Playlist playlist; // the playlist
    /**
     * Replaced on every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Views of the player controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toast for showing transient message
    private Toast toast = null;
    /**
     * themeColor tints the main controls and text, and tintColor tints the shuffle and repeat
     * indicators. applyThemeColors recomputes both, but when it gets -1 and no toolbar theme is
     * set, this initial themeColor stays in effect.
     */
    private int themeColor = 0xDFFFFFFF; // current theme color
    private int tintColor = 0xDFFFFFFF; // current tint color
    // Audio service
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only if neither is set, and onStop unbinds if either is,
     * so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The bound cache service, set in cacheConnection. It is read by the cache menu actions, by
     * isCachedFilePresent and by CacheSyncTask.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    AudioCacheCallback cacheSession;
    /**
     * Unlike serviceBound, this is first set from the return value of bindService in onStart and
     * then again on connection. A failed bind therefore leaves it false, and onStop skips the
     * unbind.
     */
    private boolean cacheBound = false;
    /**
     * All four flags start true and are never changed here. Each one gates both whether its
     * context menu entry is added and whether a selection of that entry is acted on.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
    // Share menu support
    private boolean shareMenuEnabled = true;
    /**
     * The receivers are non-null only between onStart and onStop. The null checks in onStart keep
     * a receiver from being registered twice, and onStop unregisters each one and clears it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Toggled on each blink tick. Its value is the visibility the next tick will apply to the
     * current-time view.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on the UI
     * thread. Track info results are handed back to the UI through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The index from the AutoPlayTrack intent extra, or -1 when there is none. It is reset to -1
     * once it has been acted on, either when the service connects or in refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the AudioService binding. On connection it refreshes the controls, then reconciles
     * the two playlists: if the service already plays the same list, the activity adopts the
     * service's object; if the service has no list, it is given ours. A pending auto-play or
     * play-first request is then carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference. The checks below allow for
            // get() returning no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and buttons match the service
            // before any playlist swap happens below.
            refreshPlayerState();
            // A service that is paused on this list makes the time view blink, the same as a
            // Paused broadcast would.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // If there is an existing playlist the user has browsed before a service connects, sync
            // it up with the service's playlist.
            if ((playlist != null) && (audioService != null)) {
                // A service list with zero items is treated as no list, so ours replaces it.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // If the service's playlist is the same list as ours, switch to the service's
                    // playlist
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // After this, the activity and the service share one Playlist object, so
                        // the current index and player state stay in step without further copying.
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    // The service doesn't have a playlist, so we have to give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                }
                // A track from the AutoPlayTrack extra takes precedence over playFirstPending.
                // Both are cleared once used; onStart binds again after every stop, and without
                // the reset each reconnect would restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here. audioService keeps its last value, and onDestroy
            // is the place where it is set to null.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding. On connection it selects the cache data file, merges
     * this list's own cache file into it, and starts a CacheSyncTask to bring item states in line
     * with the files on disk and with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // setCurrent is called before loadAndMerge, and the sync task starts only after both
            // calls.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio473185_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the session and the flag are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Animations: blinks the "current time" view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility. stopBlinking makes the view visible again, so
            // stopping on an odd tick does not leave it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar with the current playing position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition can return -1 when no position is known. The label then shows
                    // 0:00 instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every second while the service is playing and
                    // stops once it is not. Something else must post it again when playback
                    // resumes, which refreshPlayerState does.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Returns the "listening to" text for the given item.
     */
    private String getListeningText(AudioItem item) {
        // With no title, the text is the URL alone, or empty. With a title, whichever of artist,
        // album and year are present follow in parentheses, separated by commas, and the URL is
        // added if hasShareableUrl. For example, title Song, artist Ann, no album, year 1999 and
        // shareable URL u give "Song (Ann, 1999) u". A null item gives an empty string. The result
        // always goes through the listening_to format string.
        String listeningTo = "";
        if (item != null) {
            String description = item.title;
            if ((description == null) || (description.length() == 0)) {
                description = "";
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean isArtistGiven = ((artist != null) && (artist.length() > 0));
                boolean isAlbumGiven = ((album != null) && (album.length() > 0));
                boolean isYearGiven = ((year != null) && (year.length() > 0));
                if (isArtistGiven || isAlbumGiven || isYearGiven) {
                    description += " (";
                    if (isArtistGiven) {
                        description += artist;
                        if (isAlbumGiven) {
                            description += ", " + album;
                        }
                        if (isYearGiven) {
                            description += ", " + year;
                        }
                    } else if (isAlbumGiven) {
                        description += album;
                        if (isYearGiven) {
                            description += ", " + year;
                        }
                    } else if (isYearGiven) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) description += " ";
                    description += item.url;
                }
            }
            listeningTo = description;
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Second step of setting a sound, after the write-settings check: it needs
     * WRITE_EXTERNAL_STORAGE. The sound type and item index are parked in fields first, because
     * with a request the answer arrives later, either through the rationale dialog or through
     * onRequestPermissionsResult with the sound type as request code. If the permission is already
     * held, setRingtone runs at once and the pending pair is cleared.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        // Ensure we have the necessary permission
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;
        int hasWriteExtPerm = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the system asks for a rationale, the user first sees an explanation. Only OK goes
        // on to the system request; Cancel, any other button or dismissal drops the pending pair.
        if (hasWriteExtPerm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // holds the sound type parked above.
                                ActivityCompat.requestPermissions(Audio473185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The sound type is the request code, and onRequestPermissionsResult switches on
                // it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Each sound type maps to one RingtoneManager type. Any other value does nothing, and
            // the pending state is cleared in both cases.
            switch (soundType) {
                case SOUND_TYPE_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_TYPE_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. The callers pass
     * DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The load runs asynchronously in the manager service. Its outcome is picked up by
        // PlaylistManagerReceiver: PLAYLIST_LOADED adopts the list, and PLAYLIST_NOT_LOADED starts
        // an expansion from the array resources.
        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.LOAD",
            null, this, Audio473185_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME",
            "Audio473185_playlist.json");
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Method to show track info dialog.
     * @param item the playlist item
     * @param info the shoutcast info, ShoutcastInfo.empty() or null if none
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task fields are cleared at once, so cancelling the progress dialog or saving state
        // no longer refers to a finished fetch. All dialog work is posted to the handler, so it
        // runs on the UI thread whichever thread this is called from.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next request for
                    // it builds a new one through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as no stream info.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title after
                        // one blank line. For example, item title Radio and song title Tune give
                        // Radio, an empty line, then Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of zero reads as offline and any other value as online.
                        // The listener, peak, maximum and bitrate lines follow, each ended by the
                        // platform line separator except the last.
                        shoutcast += getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections and only the title, the stream info and the description
                    // can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // returns without filling the view when it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUrl(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the current drawable with themeColor. SEQUENTIAL and any other mode
     * set the shuffle drawable again and tint it with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the playlist's mode to sequential or shuffle.
     * @param mode if SEQUENTIAL, playlist will be played sequentially; if it's SHUFFLE, playlist
     *             will be shuffled.
     * @param msg  message to put up in a toast to let user know that mode has changed (null to not
     *             show message).
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Update current activity playlist's mode
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the activity's list every time, even if it was already
            // shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // Update service's playlist mode
        Playlist svcPlaylist = null;
        if (audioService != null) svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // When isIdenticalTo reports that the service's list matches ours, the shuffle above
            // already covers it, so it is not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !svcPlaylist.isIdenticalTo(playlist))) svcPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // Save mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE, and getShuffleMode reads it
                // back with valueOf. Renaming an enum constant would therefore make previously
                // stored values throw. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show message if there is one
        if ((msg != null) && (msg.length() > 0)) showToast(msg);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
            // both in themeColor. OFF and any other mode use the plain drawable in tintColor.
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike the shuffle mode, the repeat mode reaches the service through its setRepeatMode
        // call rather than by editing the service's playlist. The mode is stored by name under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) audioService.setRepeatMode(mode);
        // Update current activity playlist
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        // Save mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show message if there is one
        if ((msg != null) && (msg.length() > 0)) showToast(msg);
    }

    /**
     * Shows a dialog to ask user to confirm something.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or a
        // touch outside calls the cancel listener instead, so callers must reset their state in
        // both.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener). // positive button listener
            setNegativeButton(android.R.string.cancel, listener). // negative button listener
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Updates the play and pause buttons to correspond to playing or paused.
     *
     * @param playing true if audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update Play button
        playing = playing && isPlayingPlaylist();
        // Play and Pause are always set opposite to each other. Pause shows only while the service
        // is playing this activity's list; while another list plays, Play stays visible.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Update Pause button
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given local cache path points to an existing file.
     */
    private boolean isCachedFilePresent(String path) {
        // A null or empty path counts as absent, as does any path while the cache service is not
        // bound. The stored name is resolved through cacheService.getPath before the file system
        // is checked. CacheSyncTask calls this from its background thread.
        return (cacheService != null) && (path != null) && (path.length() > 0)
            && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Checks if specified URL is non-null and not the last stream URL that gave no status.
     */
    private boolean isNewStreamUrl(String url) {
        // Compares against lastBadStreamUrl; a null argument is never treated as different.
        return (url != null) && !url.equals(lastBadStreamUrl);
    }

    /**
     * First step of setting a sound on API 23 and later when the app may not write system
     * settings. After the user agrees, the system write-settings screen opens for this package.
     * onActivityResult then continues with setSoundWithPermission using the parked type and index;
     * refusal or cancel clears them.
     */
    private void requestWriteSettingsPermission(int soundType, int pendingIndex) {
        // Ask user to allow the app to write system settings
        permissionRequestCode = soundType;
        pendingItemIndex = pendingIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app, so the settings screen shows this
                        // app's switch.
                        intent.setData(Uri.parse("package:com.ixmevan.suararingthonmebayilucu"));
                        // The result is handled in onActivityResult
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track if the service
     * is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // There are three outcomes. If the service has no list, it simply takes the new one. If
        // its list is a different playlist, the method returns and the service keeps its own. If
        // it is the same playlist, the current track and player state are carried over to the new
        // object before it is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.initialize();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service reports as current. Otherwise that item is looked up in the new
                    // list, first with indexOf and then by URL. For example, with index -1 and the
                    // current URL found at row 5, the new list's current index becomes 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new object, so savePlaybackPosition and
                // the adapter see it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Shows specified message in a transient Toast popup.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created and then reused with new text, so quick successive messages
            // replace each other instead of queueing up.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With color -1, themeColor comes from the primary text color of the toolbar theme, or keeps
     * its previous value when no toolbar theme is set; any other value is used directly. tintColor
     * starts as themeColor and, when a toolbar theme exists, becomes that theme's secondary text
     * color derived from it.
     */
    private void applyThemeColors(int color) {
        // Apply theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        // Apply the color to the various views
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get tintColor here, which replaces any active-mode highlight from
        // updateShuffleIcon or updateRepeatIcon. Those must run after this to show the highlight.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(themeColor);
        }
    }

    /**
     * Final step of setting a sound, reached once both permissions are settled. It needs mounted
     * external storage and a valid index. It refuses live streams, and refuses the ringtone type
     * on devices without a phone, with a toast. Otherwise SetRingtoneService does the work, and
     * its result comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for anything other than the three
                        // RingtoneManager types, so this method must only receive those.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Devices without a phone can't set a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Make intent to start the service to set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item itself, the playlist folder for resolving its
                    // file, and the RingtoneManager type.
                    intent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

    /**
     * Plays specified track.
     *
     * @param index list index (zero-based) of track to play.
     */
    private void playTrack(int index) {
        // Make the track the playlist's current item
        if (playlist != null) playlist.setCurrentIndex(index);
        // Get currently selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not from the playlist. With no adapter or no item at
        // that index, nothing is played, although the playlist's current index has already moved
        // above.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            // Make sure playlist is current with the service
            if (audioService != null) {
                // All of the hand-over needs audioService, so a click before the service connects
                // only moves the current index. The service is given our playlist even if it was
                // playing a different one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumeOnLoad(false);
                // Start service so it will play the track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index travels in the TRACK_INDEX extra of the service's own play
                // action; the service starts the playback.
                intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", index);
                startService(intent);
                // Forget cached views since they'll be stale next time
                titleView = null;
                // Bind to service if we're not currently bound to it
                if (!serviceBound) {
                    // A bind is started only when there is no connection yet. serviceBinding stops
                    // onStart from binding a second time and makes onStop unbind it.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound, refreshing now shows the new track's state without
                    // waiting for a broadcast.
                    refreshPlayerState();
                }
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    /**
     * Gets a key to use for event prefixes.
     *
     * @return "audio_event"
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for the toast messages in setRingtone.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text still survives
        // recreation through onSaveInstanceState.
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Expands the playlist into a list of files specified in array resources.
     */
    private void expandPlaylist() {
        // Ask manager service to expand the playlist
        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio473185_PlaylistManager.class);
        // Make the expander which specifies where and what to get
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // setCurrentPlaylist is called before startService, so the manager finds the expander when
        // it handles EXPAND.
        expander.path = "Audio473185/playlist_903211_417767_473185";
        // The expander carries the current shuffle and repeat modes and this class's name, so the
        // expanded list comes back with the user's modes.
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Tell manager service about the expander
        Audio473185_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives the resource ids of the four arrays, not their contents, and reads
        // them itself.
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio473185_track_files);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio473185_track_titles);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio473185_track_descriptions);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio473185_track_types);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME",
            "Audio473185_playlist.json");
        // The same file name as loadPlaylist is passed, with SAVE_AFTER_EXPANDING set, so the
        // expanded list is written back to that file.
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR
        // broadcast with the ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Updates the adapter's playlist to the current one and restores the list position to the last
     * saved position.
     */
    void refreshAdapter() {
        // Called whenever the playlist is built or replaced. Without the list view there is
        // nothing to update.
        if (recyclerView == null) return;
        // Tell the adapter to use the current playlist
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, and later calls only swap its playlist, which
            // keeps the list view's scroll state and view holders.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Return list to previous saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex lives in getPreferences, which is specific to this activity, and not in
            // the getPrefs file that holds the modes. savePlaybackPosition writes it on every
            // pause. The default is row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // If a track should be played once the playlist is loaded, handle it now
        if ((playlist != null) && (audioService != null)) {
            // A pending auto-play track is played only when the service is stopped, or is paused
            // on another list. A service that is playing, or paused on this list, is left alone.
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                // Check if service's playlist is the same as current one
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The test is the same for both branches: a stopped service, or a paused one whose
                // list differs from ours.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                // Check if service's playlist is the same as current one
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before the flag reset below.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Gets the activity's SharedPreferences object.
     */
    private SharedPreferences getPrefs() {
        // The modes live in a named file, so any activity that opens the same name sees the same
        // shuffle and repeat modes.
        return getSharedPreferences("com.ixmevan.suararingthonmebayilucu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode. This method first checks the preferences, and if there is no value
     * stored there it will try to get it from the playlist or service, whichever one is not null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode from prefs
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Because a default name is passed, reading from prefs always yields a mode, and the
            // fallbacks below are reached only when getPrefs returns null. A stored name that is
            // not a RepeatMode constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        // If can't find repeat mode in prefs, get it from playlist or service, or use default
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the playlist shuffle mode. This method first checks the preferences, and if there is
     * no value stored there it will try to get it from the playlist or service, whichever one is
     * not null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get playlist mode from prefs
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with the repeat mode, the default name means prefs always supplies a mode, and an
            // unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If can't find mode in prefs, get it from playlist or service, or just use default
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves list position, player state and current track to the activity preferences.
     */
    private void savePlaybackPosition() {
        // Nothing is written before the list's layout manager exists. Otherwise the first fully
        // visible row is saved as listIndex and, when there is a playlist, its player state name
        // and current index as well.
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, which is saved as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1. Saving 0 instead keeps refreshAdapter's scrollToPosition within
            // range.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        // Save the player's current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if current playlist is playing.
     */
    private boolean isPlayingPlaylist() {
        // The activity's list is compared with the service's list, which may be null. Most control
        // updates check this, so that state belonging to another list is not shown here.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the app may write system settings (always true before API 23).
     */
    private boolean canWriteSettings() {
        boolean result;
        // Settings.System.canWrite exists only from API 23, and earlier versions need no runtime
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if device has a phone radio, false if device has no phone (e.g. a WiFi-only
     * tablet).
     */
    private boolean hasPhone() {
        final TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE hides and
        // refuses the ringtone option.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // refreshing stays true only while the menu item does not exist yet. onCreateOptionsMenu
        // sees the flag and starts the spinner once the item is there, and onSaveInstanceState
        // carries it across recreation.
        refreshing = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            // Once the spinner is attached to the item, the flag is cleared, because the item now
            // shows the progress itself.
            refreshing = false;
        }
    }

    /**
     * Resets the seek bar and current time to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    void stopRefreshAnimation() {
        // Clearing the action view brings back the item's normal icon. The flag is cleared even
        // without an item, so onCreateOptionsMenu does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshing = false;
    }

    /**
     * Updates the state of the player controls to reflect current player state.
     */
    private void refreshPlayerState() {
        // Get the seek bar
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up on each call, not reused, because onStop clears the cached
        // reference.
        if (seekBar != null) {
            // Everything in this branch depends on the service playing this activity's list.
            // Otherwise the controls go to an idle no-track state below.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Make sure seek bar has right max value
                if (audioService.isPrepared()) {
                    // Duration and position are read only once the service reports it is prepared.
                    // Before that, the bar sits at 0 but stays enabled.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it is the no_track placeholder, so other text already on screen
                    // is kept.
                    if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Initialize seek bar's progress
                    String positionString = "0:00";
                    // A position or duration of -1 is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionString);
                    // Set total duration view
                    String totalTimeString = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeString);
                    // Restart seek bar updating if something is playing
                    if (audioService.isPlaying()) {
                        // Posting here restarts progressUpdater, which stops rescheduling itself
                        // whenever playback stops.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Make sure seek bar listener is registered
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A new listener is set on each refresh. Only user drags seek, and only
                        // while this list is the one playing; the time label follows the drag
                        // either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Update the play buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // We're not playing, so there should be no current selection
                seekBar.setEnabled(false);
                // In the idle state the bar is disabled and zeroed, the times read 0:00, the title
                // shows no_track and blinking stops.
                seekBar.setProgress(0);
                // Update the play buttons
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Make sure currently selected cell is marked as unselected
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A full redraw clears any row still marked as current.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.SAVE",
            null, this, Audio473185_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME",
            "Audio473185_playlist.json");
        // The manager receives the list through its static setCurrentPlaylist and not through the
        // intent, so this must happen before startService.
        Audio473185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the "current time" text view.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking timer if it's running, making the "current time" text view always visible.
     */
    void stopBlinking() {
        // Nothing happens before currentTimeView has been cached by setCurrentTime.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter when the user clicks on a list item.
     *
     * @param index list index (zero-based) that was clicked.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Called to create a context menu for the track at specified index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Create context menu
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            // Every added item carries the action as its group id and the track index as its item
            // id, which onContextItemSelected reads back. An invalid index produces an empty menu.
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the header then shows its
                // title.
                menu.add(TRACK_INFO_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the refusal in setRingtone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(SET_RINGTONE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Here we don't handle the custom window color.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the list of parent class names for this activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets whether this activity has a toolbar as its action bar.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used. The permission is checked again directly, because the user may
        // have changed it on the settings screen without any result being reported.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            // If the permission was granted, the parked request moves on to the storage permission
            // step; otherwise it is dropped.
            if (canWriteSettings()) {
                // Permission given, continue with the pending request
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    // Handle Play button
                    if (audioService != null) {
                        // Make sure playlist is current with the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        // Start service so it will play
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play hands the activity's list to the service and plays its current
                        // index, or 0 without a list. Pressing Play therefore switches the service
                        // to this list even if it was playing another.
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Handle Pause button
                    if (audioService != null) {
                        // Pause and Stop go to the service whichever list it is playing.
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    // Handle Stop button
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Handle Previous button
                    if (isPlayingPlaylist()) {
                        // Previous and Next go to the service only when it plays this list.
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Not playing the current list, so just move the playlist back to the previous item
                        if (playlist != null) {
                            // When another list, or none, is playing, Previous and Next only move
                            // this list's current index and redraw the rows, with no sound.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Handle Next button
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Not playing the current list, so just move the playlist forward to the next item
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The shuffle button toggles between the two modes. It reads the stored mode, not
                // the playlist's field.
                case R.id.indicator_shuffle:
                    // Switch between sequential and shuffle modes
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Switch between the repeat modes: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }

        }
    }

    /**
     * Handles selection of a context menu item.
     *
     * @param item details of menu item selected.
     *
     * @return true if could handle selection, otherwise the result of the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index and the group id carries the action, both
        // set in onCreateItemContextMenu. An id of -1 is not a track, so the parent class handles it.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case SET_RINGTONE_MENU_GROUP:
                // Setting any of the three sounds can take up to three steps: the write-settings
                // permission through the system screen, then the storage permission, then
                // setRingtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SOUND_TYPE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, itemIndex);
                    }
                }
                break;
            case SET_NOTIFICATION_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SOUND_TYPE_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case SET_ALARM_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SOUND_TYPE_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SOUND_TYPE_ALARM, itemIndex);
                    }
                }
                break;
            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        // The menu built items only for valid indexes, so the index is used here
                        // without a range check.
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String shareText = getListeningText(selectedItem);
                            // If the text is empty, the app's title is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNames.getTitle(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Start share activity if there is something to share
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Storing the item before showDialog matters, because preparing the
                        // progress dialog reads trackInfoItem to choose and start the fetch.
                        trackInfoItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case CACHE_DOWNLOAD_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    // Only cacheable items that are not live streams are downloaded; any other
                    // item does nothing.
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Create the play intent to run after downloading
                        PendingIntent pendingIntentPlay;
                        // Each PendingIntent uses its own request code from RequestCodeGenerator. With the
                        // same code and an equal intent, getService would return the existing
                        // PendingIntent instead of a new one.
                        int requestCode = RequestCodeGenerator.next();
                        // This local variable hides the field for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.ixmevan.suararingthonmebayilucu.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio473185_PlaylistManager.getActionPrefix());
                        // Add the title to the intent if it was given
                        if ((title != null) && !title.isEmpty())
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TITLE", title);
                        // Get the intent for loading the playlist so it will autoplay
                        Intent loadIntent = Audio473185_PlaylistManager.createLoadIntent(this,
                            "Audio473185_playlist.json");
                        // The play intent also carries a PendingIntent that loads this playlist's
                        // file through the manager, and it gets its own request code.
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
                            this, RequestCodeGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_LOAD_INTENT",
                            playlistLoadPendingIntent);
                        // Flags 0 keep the default behaviour, so a PendingIntent with an equal
                        // intent and the same request code would be reused.
                        pendingIntentPlay = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntentPlay != null) {
                            // With the cache service bound, the download is queued directly with
                            // the play PendingIntent. Otherwise the service is started with a
                            // DOWNLOAD intent that carries the same PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                // Cache the track and play it after caching is complete
                                cacheService.download(selectedItem.url, false, true, pendingIntentPlay);
                            } else {
                                // Start the cache service and queue up the download with autoplay
                                intent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI",
                                    selectedItem.url);
                                intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT",
                                    pendingIntentPlay);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // This is the same as download-and-play but without autoplay; a bound
                        // service gets startDownload, otherwise a DOWNLOAD intent is sent with
                        // AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.url);
                        } else {
                            intent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI",
                                selectedItem.url);
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CACHE_CANCEL_MENU_GROUP:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // Both groups start the track at once through playTrack.
            case PLAY_NOW_MENU_GROUP:
            case PLAY_LATER_MENU_GROUP:
                playTrack(itemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_MENU_GROUP:
                // Pause and Stop act only on the current item of the list the service is playing,
                // and only if that list is this activity's list.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_MENU_GROUP:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case RESTART_MENU_GROUP:
                // For the current item of the playing list, the service seeks to 0 and the stored
                // progress is reset. For any other item only the stored progress is reset, which
                // needs the cache service.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0); // seek to beginning
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                        changed = true;
                    }
                    // Reload the list so the change shows up
                    if (changed) {
                        // The rows are redrawn only if something was reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CACHE_DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        // Without a bound cache service, a DELETE intent asks the service to
                        // remove the file.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.url);
                        } else {
                            // No cache service bound, so ask the service to delete the file
                            intent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI",
                                selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the parent class, as do items with id -1.
            default:
                return super.onContextItemSelected(item);
        }
        // Any known group reports the item as handled, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register the three receivers for in-process broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473185_activity_title);
        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. With NO_ID, the inflated view keeps the
        // id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        // Every control routes to onClick, which switches on the view id.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Set up the list
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }
        // Restore saved state
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo ends up true if the track info dialog was showing or an item was
            // being fetched. That decides the maximum age passed to loadPlaylist below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key name matches the one used in onSaveInstanceState.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored from the bundle. The branch below recomputes the last
            // two only when no load or expansion is already running.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing sets this flag to true in this class; it is reset here on each creation.
        playFirstPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Audio473185_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473185_track_types,
                R.array.Audio473185_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An expandable list is loaded from the saved file, accepting a copy up to
                // DAY_IN_MILLIS (86,400,000 ms) old. When a track info dialog was open or being
                // fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that is not expandable is built synchronously from the array resources
                // and shown at once, with no trip through the manager.
                expander.path = "Audio473185/playlist_903211_417767_473185";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Audio473185_track_files,
                    R.array.Audio473185_track_titles,
                    R.array.Audio473185_track_descriptions,
                    R.array.Audio473185_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation these flags came from the bundle. On a fresh start while the
                // manager is busy, they are worked out here.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio473185_track_types, R.array.Audio473185_track_files);
            }
            if (Audio473185_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress shows the spinner.
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded here.
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady may apply them again
        // later with a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The managed dialog system calls this once per id until removeDialog;
                // onPrepareDialog fills in the view each time it is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Create the alert dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // filled again or reported as showing in saved state.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                // Create the progress dialog while getting the track info
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item, so onSaveInstanceState
                        // no longer saves it as in progress. The dialog is removed so the next
                        // request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called to set up the options menu.
     *
     * @param menu menu to inflate options into.
     *
     * @return result of the parent class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share menu item to show in the action bar
        if (shareMenuEnabled) {
            // The share item is shown as an action in the bar with its icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Set up Refresh menu item
        if (refreshNeeded) {
            // The refresh item exists only when a refresh is needed. refreshItem is kept so the
            // spinner can be attached later.
            refreshItem = menu.findItem(R.id.refresh);
            // If we were refreshing, restart the refresh animation
            if (refreshing) {
                // A refresh that started before the menu existed, or before recreation, is shown
                // now.
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference keeps the animation methods from touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when a delayed banner ad is ready to be loaded into its layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // audioService is cleared, so null checks elsewhere treat the service as gone.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when options menu item has been selected.
     * @param item details of menu item selected.
     *
     * @return true if handled, otherwise the result of the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Each repeat entry needs a playlist; without one, the parent class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode but still report the item as unhandled, so
                // it is also passed to the parent class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved first, then the list is expanded again from the
                // array resources, and the spinner runs until the result arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                // While the service has a prepared track, its now-playing text (unless it is the
                // no_track placeholder) and any shareable URL are shared. Otherwise the list's
                // current item is described by getListeningText, and with neither the app's title
                // fills listening_to.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Get listening text
                    AudioItem currentItem = playlist.getCurrentItem();
                    // getListeningText already applies the listening_to format.
                    shareText = getListeningText(currentItem);
                }
                // Only a completely empty text falls back to the app's title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getTitle(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        // If not handled here, let parent class handle it
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshAdapter can scroll back to it.
        savePlaybackPosition();
        // onRetainCustomNonConfigurationInstance sets this to true.
        retainingInstance = false;
    }

    /**
     * Called each time a managed dialog is shown.
     *
     * @param id  ID number of dialog that is being prepared for display.
     * @param dialog dialog that is being prepared
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Every showDialog comes through here. When showingTrackInfo is false, the view
                // keeps its previous contents.
                if (!showingTrackInfo || (trackInfoView == null)) return;
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info and description) has a heading, a
                // divider line and a text view. All three are shown when its text is non-empty and
                // hidden otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        // The scroll position is restored only when there is a description, since
                        // only that section sets up the restore.
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout there is no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Each time the progress dialog is shown, preparing it starts a new fetch chosen
                // by the item's type. Without an item, an error notifier is posted instead.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Get either shoutcast info or the file's metadata
                    if (item.type.isLiveStream()) {
                        // For a live stream the URL is compared with lastBadStreamUrl. The fetch
                        // runs only when they differ; otherwise the dialog opens straight away
                        // with empty shoutcast info.
                        if (isNewStreamUrl(item.url)) {
                            // The listener receives the stream's metadata for this item.
                            AudioItemListener itemListener = new AudioItemListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(itemListener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        } else {
                            // The dialog then opens with empty stream info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new TrackInfoPresenter(this, item);
                        // Other tracks get their file metadata: assets through an
                        // AssetFileDescriptor, anything else by URL.
                        if (item.isAsset()) {
                            // Assets are opened with getAssets().openFd
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = item.url;
                                String folder = playlist.folder;
                                // The asset path is relative to the playlist folder when there is
                                // one. For example, folder music and URL a.mp3 give music/a.mp3.
                                if ((folder != null) && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                // getAssets().openFd throws IOException when the asset cannot be
                                // opened.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            } catch (IOException e) {
                                // On failure the task fields are cleared and TrackInfoFallback is
                                // posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new TrackInfoFallback(this, item));
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                } else if (handler != null) {
                    // There is no item to fetch, so TrackInfoErrorNotifier is posted.
                    handler.post(new TrackInfoErrorNotifier(this));
                }
                break;
            }
        }
    }

    /**
     * Called right before the options menu is shown to check the current modes.
     *
     * @param menu menu to prepare.
     *
     * @return result of the parent class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The submenu entry that matches the stored shuffle mode is checked.
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        // Check current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is checked when the mode matches none of the three cases.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(checkedItemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of a permission request; sets the pending sound if permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Codes 1 to 3 are the sound types from setSoundWithPermission. A grant runs setRingtone
        // with the parked index, a denial does nothing, and other codes go to the parent class.
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                // We're scheduled to set the ringtone
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The grant is read from the first result, since only one permission was
                    // requested.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_TYPE_NOTIFICATION:
                // We're scheduled to set the notification sound
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_TYPE_ALARM:
                // We're scheduled to set an alarm sound
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the request code
        permissionRequestCode = -1;
        // The pending pair is cleared whatever the code or the result.
        pendingItemIndex = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are fetched again on restart.
        if (playlistExpandable) {
            AdManager.resumeAds();
            // The manager's recorded status decides what is fetched. EXPANDED triggers a new
            // expansion and SAVED a load that accepts a copy up to a day old; any other status
            // leaves the list as it is.
            PlaylistStatus playlistStatus = Audio473185_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Playlist has been previously saved, so load it
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state so it can be restored in {@link #onCreate}.
     *
     * @param outBundle Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // A fetch in progress is saved, so onCreate knows it was running.
        AudioItem trackInfoItem = this.trackInfoItem;
        if (trackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Read back under the same key in onCreate.
        outBundle.putString("LastBad7Html", lastBadStreamUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise no value is written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        // Remember if we were refreshing list so we can continue to refresh if necessary
        outBundle.putBoolean("StartProgressWhenActionReady", refreshing);
        // Remember if Refresh menu item should be visible
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        // Remember if the playlist is expandable
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Remember main text view status text
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The service is bound only if no bind is connected or pending. The START intent's
            // class makes the system create the service if needed.
            serviceBinding = true;
            Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a bind that fails leaves it
            // false and onStop does not unbind.
            cacheBound = bindService(new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register audio service state changed receiver
        if (audioReceiver == null) {
            // The audio receiver listens to five service broadcasts; AudioServiceReceiver handles
            // state, position, now-playing text and error messages.
            IntentFilter intentFilter =
                new IntentFilter("com.ixmevan.suararingthonmebayilucu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Register set ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The controls are refreshed now. If the service is not connected yet they show the idle
        // state until onServiceConnected refreshes them again.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio473185_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task checks for cancellation after each item, so it stops between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from audio service
        if (serviceBound || serviceBinding) {
            // A bind that was only requested is also unbound, since onStart and playTrack both
            // mark it as pending.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            // The cache service is unbound only when the bind succeeded.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister audio service state changed receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister set ringtone service receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist manager service receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped here, so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        // The spinner is removed, and the flag is cleared so it does not restart on the next menu
        // build.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // If a swatch color was found, then set the bottom layout to the color
        if (primaryColor != -1) {
            // -1 means no swatch color was found, and then the controls keep their background. The
            // text color is applied in either case, with -1 taking colors from the toolbar theme.
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            // The inflated controls layout is expected under the music_controls id.
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        // Apply the text color to various views
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers these broadcasts on the main thread, so the fields
            // and views can be changed directly.
            String action = intent.getAction();
            if ("com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Give the new playlist to the service if it has none or is playing this list
                boolean updateService = !((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // updateService was computed before playlist is replaced, so it compares the
                // service's list with the old one. It is true when the service is bound and either
                // has no list or plays the same playlist; a service on another list is left alone.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes through the manager's static current playlist and not
                // through the broadcast.
                Playlist loadedPlaylist = Audio473185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the adapter refresh, so the carried-over current index
                    // is in place when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The service is handed the list again when updateService holds, which covers
                    // a service that had no list at all.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerState();
                    // A service paused on this list starts the time view blinking.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be loaded, so the list is built again from the array
                // resources.
                expandPlaylist();
            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as a load, except that the list is not saved here and the controls are not
                // refreshed.
                boolean updateService = !((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio473185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if (!"com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // ERROR broadcasts carry a PlaylistStatus name, and only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String status = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so the controls follow
            // the service only for this activity's list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixmevan.suararingthonmebayilucu.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is a PlaybackState name. A missing or unknown name makes valueOf
                // throw.
                String state = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.STATE");
                intent.getIntExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new track's title and the Pause button, and resets
                        // the time to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar, shows Play and clears a real title to an empty
                        // string while keeping the no_track placeholder.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the controls, which reads the duration and restarts
                        // the one-second progress updates.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows Play and makes the time view blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change, so the marker on the current row
                // follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position in the extra defaults to 0.
                    int position = intent.getIntExtra("com.ixmevan.suararingthonmebayilucu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and a real title is already showing, the same way the Stopped
                // state clears it.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.ixmevan.suararingthonmebayilucu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixmevan.suararingthonmebayilucu.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE");
                // An error message replaces the title; TRACK_CHANGED and PLAYLIST-unrelated
                // actions do nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items up to date with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and only reports whether any cache entry changed;
            // onPostExecute redraws the rows on the UI thread.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (cacheService != null)) {
                // Storage and network availability are checked once per run, not per item.
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                if (audioService != null) {
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another list, so isCurrent is false for every row.
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between rows.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.url;
                            boolean isCurrent = listItem.isSameAs(currentItem);
                            // Only URLs the cache service already knows are reconciled.
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // An entry marked cached whose file is gone, or whose storage is
                                // unavailable, is marked uncached.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.filename))) {
                                        cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked cached becomes cached if
                                    // its file is present, and otherwise goes back to NONE.
                                    if (storageAvailable && isCachedFilePresent(cacheItem.filename)) {
                                        cacheService.setItemCached(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when the network is available
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        cacheService.startDownload(listItem.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisList || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on any row other than the
                                    // service's current item of this list becomes STOPPED.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the state as it is.
                            if (playingThisList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    cacheService.setItemStatus(url, audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file presence is reconciled; playback states
                    // are left unchanged.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.url;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.filename))) {
                                        cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.filename)) {
                                        cacheService.setItemCached(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned as a Boolean for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, and the rows are redrawn only when at least one
            // entry changed.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

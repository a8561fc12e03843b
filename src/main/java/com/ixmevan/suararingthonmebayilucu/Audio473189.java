/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through AudioService, which it binds in onStart and unbinds in
 * onStop. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio473189_PlaylistManager. Those results arrive as local broadcasts that replace the playlist
 * field and hand it to the service. The playlist, the bound services and the shuffle and repeat
 * modes saved in SharedPreferences are read across the click, menu and broadcast handlers. Row
 * context menus set sounds through a permission chain, share text, drive the cache service or
 * fetch track info shown in managed dialogs.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener of the control buttons and as both the row click listener and the
 * context menu creator of its PlaylistAdapter; refreshPlaylistView builds that adapter with this
 * activity in all three roles.
 */
public class Audio473189
        extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Bundle keys for the track info dialog and the title text. onSaveInstanceState writes each
     * one and onCreate reads it back under the same constant, so changing a value here changes
     * both sides together.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastBadStreamUrl in the saved state; the string value differs from the constant's
     * name, and only the constant is used when writing and reading.
     */
    private static final String KEY_LAST_BAD_STREAM_URL = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /** Dialog id of the track info dialog. */
    static final int DIALOG_TRACK_INFO = 2;
    /** Dialog id of the progress dialog shown while track info is fetched. */
    static final int DIALOG_GET_TRACK_INFO = 3;
    /** Request code for the system write settings screen. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** The intent extra for an index of the track to play automatically. */
    static final String AUTOPLAY_TRACK_INDEX  = "AutoPlayTrack";
    /** The prefix for this app's SharedPreferences file. */
    private static final String PREF_PREFIX   = "com.ixmevan.suararingthonmebayilucu";
    /**
     * Keys in the activity's own getPreferences file, kept apart from the getPrefs file that holds
     * the modes. saveListPosition writes all three, and refreshPlaylistView reads the list index
     * back to scroll the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /** True while the track info dialog is shown. */
    boolean showingTrackInfo;
    /** The view inflated for the track info dialog. */
    private View trackInfoView;
    /** The title from track information. */
    String trackInfoTitle;
    /** The album field from the track information. */
    String trackInfoAlbum;
    /** The artist field from the track information. */
    String trackInfoArtist;
    /** The year field from the track information. */
    String trackInfoYear;
    /** The Shoutcast field from the track information. */
    String trackInfoShoutcast;
    /** The description from the track information. */
    String trackInfoDescription;
    /** The saved scrollY position of the dialog's inner ScrollView. */
    int trackInfoScrollY;
    /** The AudioItem whose track information is being fetched; otherwise null. */
    AudioItem pendingTrackInfoItem;
    /** The task fetching track information. */
    TrackInfoTask trackInfoTask;
    /** The url of the last stream whose page held no status. This is volatile because it can be
     * set by fetching threads. Null means no such url.*/
    volatile String lastBadStreamUrl;
    /** Whether the playlist can be expanded from resources. */
    private boolean playlistExpandable;
    /** Whether the first track should be played once the playlist is ready. */
    private boolean autoPlayPending;
    /**  True when retaining instance through activity lifecycle. */
    private boolean retainingInstance;

    private static boolean  firstLaunch = true;

    /** O objecto para verificar se a Activity parent esta disponivel */
    private static AndromoActivity.ParentChecker parentChecker = new  AndromoActivity.ParentChecker();

    /** O cor da barra usada no player. */
    private int               toolbarColor;
    /** The string resource id of the app's name; -1 until resolved. */
    int                       appNameResId = -1;
    /** Request code for the set ringtone request. */
    private int               pendingRequestCode = -1;
    /** Saves the track index for the set ringtone request  */
    private int               pendingTrackIndex  = -1;
    /** The type of player used to play streaming media. */
    private PlayerType                  playerType = PlayerType.STREAM;
    /** The media playlist */
    private Playlist                    playlist;
    /** Receiver for broadcasts from the AudioService. */
    private AudioServiceReceiver        audioServiceReceiver;
    /** Receiver for broadcasts from the SetRingtoneService. */
    private SetRingtoneReceiver         setRingtoneReceiver;
    /** Receiver for broadcasts from the PlaylistManager. */
    private PlaylistManagerReceiver     playlistManagerReceiver;
    /** Cleared when the cache service disconnects. */
    private AudioCacheCallback          cacheBindingHolder;
    /** The task that syncs the cache states of the playlist items. */
    private CacheSyncTask               cacheSyncTask;
    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;
    /** The RecyclerView showing the playlist. */
    protected RecyclerView recyclerView;
    /** The LayoutManager of the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** The refresh item of the options menu. */
    private MenuItem                    refreshMenuItem;
    /** This true when startRefreshAnimation was called before relevant menu item created. */
    private boolean startProgressWhenReady;
    /** This true when we will need a menu option to refresh the playlist. */
    private boolean needRefreshAction;
    /** The rotation of the display. */
    private int displayRotation = -1;

    /** The index of the track to play automatically. */
    private int autoPlayTrack = -1;
    /** The bound AudioService. */
    private AudioService audioService;
    /** The bound AudioCacheService. */
    private AudioCacheService cacheService;
    /** The text shown as the track title. */
    private String statusText;
    /** The toast reused for short messages. */
    private Toast toast = null;
    /**
     * Binding to AudioService completes here: the activity takes the service from the binder,
     * refreshes the controls, then reconciles the two playlists and runs any pending autoplay.
     * playTrack and onStart both bind with this object, and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The reference may yield null, which is why every use below checks audioService
            // first.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            // Runs before the playlists are reconciled, so the controls reflect whether the
            // service already holds a playlist that isSamePlaylist accepts.
            updatePlayerControls();
            // A service paused on this playlist restarts the blinking of the current time, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // While the manager is still loading the playlist, nothing is reconciled here;
            // PlaylistManagerReceiver does it through syncServicePlaylist once the playlist
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service busy with some other playlist is left untouched, so opening this
                    // screen does not take over playback of a different list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist, which keeps the current playback state.
                        playlist = servicePlaylist;
                        // playerType and resume-on-load are cleared every time the activity
                        // adopts or replaces the service's playlist. playTrack, onClick and
                        // syncServicePlaylist follow the same pattern, so keep them in step if
                        // this changes.
                        audioService.playerType = 0;
                        audioService.setResumeOnLoad(false);
                        // Points the list at the service's instance so the row states shown come
                        // from the object actually being played.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist so later play actions have tracks to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending, which
                // starts from index 0; both flags are cleared so autoplay fires once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Tints the shuffle and repeat indicators from the modes saved in SharedPreferences.
            updateShuffleIndicatorFromService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null, so later null checks on audioService still pass.
            audioServiceBound = false;
        }
    };
    /** Object that binds to AudioCacheService. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the shared cache index first and then merges this activity's own file, so the
            // CacheSyncTask started afterwards sees every known entry. The task reaches the
            // activity through its field because execute is given no arguments.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio473189_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio473189.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the holder on disconnect leaves no reference to the service's callback once
            // the service is gone.
            cacheBindingHolder = null;
        }
    };
    /** The seekbar */
    private SeekBar seekBar;

    /** The text view of the current playback time. */
    private TextView currentTimeView;
    /** The text view of the total playback time. */
    private TextView totalTimeView;
    /** Whether the activity is bound to AudioService. */
    private boolean audioServiceBound = false;
    /** Whether the activity called bindService on AudioService. */
    private boolean audioServiceBinding = false;
    /** Whether the activity is bound to AudioCacheService. */
    private boolean cacheServiceBound = false;
    /** The text view to display the title of currently playing audio item. */
    private TextView trackTitleView;
    /** Whether time view is made visible on the next blink. */
    private boolean blinkVisible = false;
    /** The color of active controls. */
    private int activeColor = 0xDFFFFFFF;
    /** The color of inactive controls. */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Created without a Looper argument on the thread that builds the activity, the main thread,
     * so runnables posted by the track info callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Gates for the context menu entries and the share option; all start true and nothing in this
     * class sets them false, so every gated action is offered.
     */
    private boolean      ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**  The clock-blinker that runs while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current blinkVisible and then flips it, so the current time
            // alternates between visible and invisible while paused; stopBlinking leaves it
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The runnable that updates the progress bar once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Reschedules itself one second later only while the service reports playing, so the
            // loop ends by itself after a pause or stop, and updatePlayerControls starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 marks an unknown position, and the time text falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text for a track. With a title, the parenthesised part lists album, artist
     * and year in that order, skipping empty ones: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", and a shareable url is appended after a space. Without a
     * title the url alone is used, with no shareable check. The result is always formatted through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;

                // Append the parenthesized part if needed.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.hasShareableUrl()) {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the url.
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm sound, the same numbers the
     * context menu uses as group ids and onRequestPermissionsResult switches on. The code and
     * track are stored first because the rationale dialog, the permission result and
     * onActivityResult all finish the request later from these fields.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check whether we should show an explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested after the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored code, which equals requestCode unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio473189.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button share this path
                                        // with cancel: the pending request is dropped and no sound
                                        // is set.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex  = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held the sound is set right away and the pending fields
            // are cleared; codes other than 1 to 3 do nothing here.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the maximum age on. The
     * outcome comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist. onCreate passes a day or zero and onRestart passes a
     * day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.action.LOAD", null,
                this, Audio473189_PlaylistManager.class);
        loadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME", "Audio473189_playlist.json");
        loadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track information fields.
     *
     * @param aItem The AudioItem to show information from.
     * @param shoutcastInfo The extracted ShoutcastInfo, or null.
     */
    private void showTrackInfo(final AudioItem aItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;

        // Compares against ShoutcastInfo.empty() by reference, so only that instance counts as no
        // station info; any other instance gets the status block.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String shoutcastTitle = shoutcastInfo.getSongTitle();
            // A non-empty song title goes below the track title after a blank line: title "Radio"
            // and song "Tune" give "Radio", two line separators, then "Tune".
            trackInfoTitle = shoutcastTitle.length() > 0
                    ? aItem.title + lineSeparator + lineSeparator + shoutcastTitle
                    : aItem.title;

            // A non-zero streamStatus reads as online; current and unique listeners, peak, maximum
            // and bitrate follow, one per line.
            shoutcastText = getString(shoutcastInfo.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = aItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // and only title, station info and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum  = "";
        trackInfoYear   = "";
        trackInfoDescription = aItem.description;
    }

    /**
     * Ends any track info fetch and shows the track info dialog for the item.
     */
    void showTrackInfoDialog(final AudioItem aItem, final ShoutcastInfo shoutcastInfo) {
        // Called from the fetch callbacks, possibly off the main thread, so the task fields are
        // cleared at once while all dialog work is posted to handler. Inside the runnable the
        // progress dialog is removed first, and showingTrackInfo is set before showDialog because
        // onPrepareDialog fills the dialog only when that flag is true. The scroll offset is reset
        // so a newly shown track starts at the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(aItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(aItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive colour, SHUFFLE keeps the current
     * icon with the active colour, and any other mode returns after applying its own inactive
     * tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, shuffling each, but the
     * service's copy is not shuffled again when isIdenticalTo matches it to the activity's list
     * shuffled just above. The mode name is then committed under PLAYLIST_MODE, which
     * getSavedShuffleMode reads, so the toggle in onClick always flips the saved value.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu choices pass null and stay silent; the indicator button passes a message and shows
        // it as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the colour
     * applied after the switch is the inactive one only for OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the playlist, then redraws the indicator and
     * commits the name under REPEAT_MODE, the value that getSavedRepeatMode, the menu checks and
     * the indicator button read back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the OK and the Cancel button go to okListener, which tells them apart by its which
     * argument, BUTTON_POSITIVE or BUTTON_NEGATIVE; cancelListener only covers dismissal by back
     * press or an outside touch.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing is true and the
     * service holds this playlist, so a service playing another list leaves play showing. The
     * buttons are looked up lazily because they live in the inflated controls.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean displayingPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether the cached file for the given name exists. */
    private boolean isCachedFileAvailable(final String fileName) {
        // Also called from CacheSyncTask's background thread; it checks that a file exists at the
        // cache service's path for the name, and a null or empty name counts as absent, as does a
        // missing cache service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private boolean isNewStreamUrl(final String url) {
        // A url is new unless it equals the last stream whose page had no status; with
        // lastBadStreamUrl null every non-null url is new, and a null url is never new.
        return url != null && ! url.equals(lastBadStreamUrl);
    }

    /**
     * Used when canWriteSettings fails on API 23 and later. The positive button opens the system
     * screen where the user lets this package modify settings, and onActivityResult resumes the
     * stored request when that screen closes; any other answer drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixmevan.suararingthonmebayilucu"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the AudioService, keeping the service's current track.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track it is on. A service
        // playlist that isSamePlaylist rejects is another list, and the method returns without
        // touching the service. Otherwise the service's current index is kept when it still points
        // at the playing item; if not, that item is looked up in the new list by item, then by
        // url. Example: service index 3 holds a different item than the one playing, which sits at
        // index 5 in the new list, so the new list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // The receiver assigns playlist before calling, so this compares the service's
                // list with the new list itself; when isEqualTo accepts them, no index search is
                // done.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // adopts it, so row states stay right after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied, and the active colour comes from the toolbar theme's
     * primary text colour; with no toolbar theme the previous activeColor stays, initially
     * 0xDFFFFFFF. Opaque white is also -1 as an int and so takes the theme path. The inactive
     * colour starts equal to the active one and becomes the theme's secondary text colour when a
     * theme exists. Play, pause, skip buttons and texts get the active colour; shuffle and repeat
     * get the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure shows a long toast. The item, the playlist folder and the type then go to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneForItem(final int trackIndex, final int soundType) {
        String sdState = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(sdState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! isPhoneSupported() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Audio473189.this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            setRingtoneIntent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looked up lazily and skipped when the controls layout holds no total time view.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index and reads the item through the adapter, which holds the
     * same list; with no adapter, no item at that index or no service, nothing is played. The
     * service gets this playlist before the play intent so the index refers to the right list.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (selectedItem != null) {
            if (audioService != null) {

                // Pass the playlist, as the service may hold a different one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumeOnLoad(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);
                // Clearing the cached title view makes updatePlayerControls fetch the now-playing
                // text from the service instead of keeping the previous title.
                trackTitleView = null;

                // A service reached but not bound is bound with the play intent;
                // audioServiceBinding keeps onStart from binding a second time before the
                // connection arrives.
                if (! audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Looked up lazily, since onStop does not clear it but the controls are inflated after the
     * activity is built.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException, and callers here pass only these three.
     */
    private String getSoundTypeLabel(final int soundType) {
        int labelResId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelResId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so it is saved in the instance
     * state and compared with R.string.no_track by updatePlayerControls and the broadcast
     * handlers.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts the PlaylistManager service to expand the playlist from resources.
     */
    private void expandPlaylist() {
        // Hands the manager an empty playlist shell carrying the asset path, load policy, saved
        // modes and owner class through the static setCurrentPlaylist, then starts the EXPAND
        // action with the resource array ids for files, titles, descriptions and track types. The
        // expanded list is saved to the same JSON file loadPlaylist reads. The refresh spinner
        // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent expandIntent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio473189_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio473189/playlist_903211_417767_473189";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio473189_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473189_track_files);
        expandIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473189_track_titles);
        expandIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473189_track_descriptions);
        expandIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473189_track_types);
        expandIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME", "Audio473189_playlist.json");
        expandIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, passing this activity as listener and menu creator,
     * and afterwards only swaps the playlist in. The list scrolls to the index saved by
     * saveListPosition, 0 if none. Pending autoplay starts only when the service is stopped, or
     * paused on another playlist, so a track already playing, or paused on this list, is not
     * restarted; the autoplay flags are cleared either way.
     */
    void refreshPlaylistView() {
        if ( recyclerView == null) {
            return;
        }

        if ( recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,this,
                    playlist, R.layout.audio_list_row_audio473189));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }

        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean serviceIsUsingThisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! serviceIsUsingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist serviceLoadedPlaylist = audioService.getPlaylist();
                boolean serviceIsUsingThisPlaylist = playlist.isSamePlaylist(serviceLoadedPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! serviceIsUsingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The preferences file for shuffle and repeat modes, named from PREF_PREFIX plus
     * ".AudioActivity" and kept apart from the getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_PREFIX + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields "OFF". valueOf never returns null and throws IllegalArgumentException
     * for an unknown name, so the fallbacks to the playlist, the service and OFF are reached only
     * when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String repeatModeName = null;
        if (prefs != null) {
            repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
        }
        Playlist.RepeatMode repeatMode = null;
        if (repeatModeName != null) {
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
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
     * Same scheme as getSavedRepeatMode: a missing key yields "SEQUENTIAL", and the fallbacks run
     * only when prefs is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String shuffleModeName = null;
        if (prefs != null) {
            shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
        }
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleModeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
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
     * NO_POSITION, returned for an empty list or when no row fits completely on screen, is stored
     * as 0. The playback state and current index are saved alongside, and commit writes
     * synchronously before onPause or the refresh continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * True whenever the service's playlist is the same playlist as this one, whatever the playback
     * state, so a paused or stopped service still counts; with either side null the answer is
     * false. The controls, onClick and AudioServiceReceiver use it to ignore playback of another
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean serviceMatchesPlaylist = false;
        if ( audioService != null && playlist != null) {
            serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return serviceMatchesPlaylist;
    }

    /**
     * Before API 23 writing settings needs only the install-time permission, so the check passes;
     * from API 23 the user must have granted it in system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as supported; only a reported PHONE_TYPE_NONE blocks the
     * ringtone entry and the ringtone action.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Swaps the refresh item's view for the progress layout. Before onCreateOptionsMenu has
        // found the item the flag is set instead, and that method starts the spinner; the flag
        // also survives in the saved state.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        // Clearing the action view restores the item's normal icon, and the flag is dropped so a
        // later menu rebuild does not start the spinner again.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. When the service is
     * missing or holds another playlist, every control resets to 0:00 and the no-track title and
     * the blinker stops. Otherwise the bar spans the duration and the progress loop restarts while
     * playing.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) return;

        if (audioService == null || ! isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if ( audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the shown one only when none is shown or it reads
            // no_track, so an error message set by a broadcast stays.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update the progress:
            int audioServiceCurrentPosition = audioService.getPosition();
            String currentTimeText;
            // -1 marks an unknown position and shows 0:00.
            if (audioServiceCurrentPosition != -1) {
                seekBar.setProgress(audioServiceCurrentPosition);
                currentTimeText = TimeFormatter.format(audioServiceCurrentPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);
            int audioServiceTotalDuration = audioService.getDuration();
            String totalDuration = "0:00";       // Unknown-length streams
            if (audioServiceTotalDuration != -1) {
                totalDuration = TimeFormatter.format(audioServiceTotalDuration);
            }
            setTotalTimeText(totalDuration);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Reinstalled on every refresh; isPlayingThisPlaylist is checked again at drag time, so a
        // drag while another list plays only moves the time text and sends no seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                final boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // Runs only on the path where the service holds this playlist, so pause can show here.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the playlist through the manager's static slot and then starts SAVE, which writes
     * the same JSON file loadPlaylist reads; the PLAYLIST_SAVED reply triggers nothing.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.action.SAVE", null,
                this, Audio473189_PlaylistManager.class);
        saveIntent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME", "Audio473189_playlist.json");
        Audio473189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also makes the time visible again, because the blinker may stop during an invisible phase;
     * nothing happens while the time view has not been found.
     */
    void stopBlinking() {
            // Stop blinker and make sure state is visible:
            if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Reads both modes from SharedPreferences rather than from the service, and tints the shuffle
     * and repeat indicators to match.
     */
    private void updateShuffleIndicatorFromService() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /** Plays the clicked track. */
    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Callback for the PlaylistAdapter.ContextMenuCreator interface.
     * Creates a new ContextMenu with appropriate items for the specified rowIndex.
     *
     * @param menu     The ContextMenu to fill.
     * @param rowIndex The index of the clicked AudioItem.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int rowIndex) {

        // Each entry's item id is the row index and its group id the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected decodes
        // both. Track info is offered only when the row has an item, and ringtone only with
        // telephony. An invalid row index gets an empty menu.
        if (playlist != null && playlist.isValidIndex(rowIndex)) {

            AudioItem selectedItem = playlist.getItem(rowIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneSupported()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title doubles as the analytics label, so renaming the title string renames
        // it there too.
        return getString(R.string.Audio473189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Asks the static parentChecker whether a parent activity can be reached from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored and the permission is checked directly. When granted, the stored
        // request resumes and may next ask for the storage permission; otherwise it is dropped.
        // super is always called.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button callback: Click one of the control buttons.
     *
     * @param view The View for the control button that was clicked.
     */
    @Override
    public void onClick(final View view) {

        // Play hands the service this playlist and starts at its current index, 0 without a
        // playlist. Next and previous go to the service only when it plays this list; otherwise
        // they move the local selection and redraw. Shuffle toggles the saved mode, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
        if ( view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are sent whether or not the service is playing this playlist.
            case R.id.pause:
                if ( audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if ( audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
                break;
        }
    }
    /** The variable for the play/pause Play (triangle) button. */
    private ImageButton playButton;
    /** The variable for the play/pause Pause button. */
    private ImageButton pauseButton;

    /**
     * Context menu groups: 1-3 set a sound, 4 shares, 6 shows track info and
     * 11-19 are cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context menu item's id is the playlist row index. The group id selects the action,
        // as laid out in the javadoc above.
        int trackIndex = item.getItemId();
        // An item id of -1 is no row index and is left to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only records the item and opens the progress dialog; onPrepareDialog reads
        // pendingTrackInfoItem to start the fetch, so the field must be set before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        // Sound types first need the system write-settings grant on API 23 and later, then the
        // storage permission inside setRingtoneWithPermission; the group id doubles as the request
        // code there.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                // Sends the row's now-playing text as plain text through ACTION_SEND, or the app
                // title when that text is empty; missing items or playlists show a toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowListening = buildNowPlayingText(selectedItem);
                            if (nowListening.length() == 0) {
                                nowListening = getString(R.string.listening_to,
                                        AppNames.getTitle(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Downloads the row and plays it when done. The cache service receives a PendingIntent
            // for AudioService's PLAY action carrying the track index, playlist id, manager
            // prefix, title and a second PendingIntent that reloads the playlist file. A bound
            // cache service is called directly; otherwise a DOWNLOAD intent is started with the
            // same autoplay intent. Live streams and rows that are not cacheable are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code per call keeps PendingIntents for different tracks
                        // apart: intents that differ only in extras would otherwise match an
                        // existing PendingIntent and keep its old extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.ixmevan.suararingthonmebayilucu.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio473189_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio473189_PlaylistManager.createLoadIntent(this,
                                "Audio473189_playlist.json");
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI",
                                        selectedItem.url);
                                downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // A plain download without autoplay, sent directly to a bound cache service or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI",
                                selectedItem.url);
                        downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the service's current track in this
            // playlist, so they never affect playback of another list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Rewind: the current row of the playing list seeks to 0, and with a bound cache
            // service the saved progress for the row's url is reset in either case; the list
            // redraws only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deleting goes straight to a bound cache service, or through a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI",
                                selectedItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473189_activity_title);

        // Inflate the music controls:
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls must be inflated before the buttons below are looked up, since they live in
        // that layout; a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since it is used directly.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks the name as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }

        autoPlayPending = false;

        // True when restoring with track info shown or being fetched.
        boolean restoringTrackInfo = false;
        // Restores the track info dialog state, the title text and the menu flags. A saved pending
        // item means a fetch was under way, which onPrepareDialog starts again when the progress
        // dialog is restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString(KEY_LAST_BAD_STREAM_URL);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear   = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves explicit autoplay off.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // With the manager idle, an expandable playlist is loaded from its saved file, and a fixed
        // one is built directly from the resource arrays and shown. With the manager busy its
        // result arrives by broadcast, expandability is computed only on a fresh start, and the
        // spinner runs while it expands.
        if (!Audio473189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473189_track_types,
                    R.array.Audio473189_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DAY_IN_MILLIS, 86,400,000 ms; a restore with track info
                // shown or being fetched passes 0.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio473189/playlist_903211_417767_473189";
                expander = expander.addTracks(this, R.array.Audio473189_track_files, R.array.Audio473189_track_titles, R.array.Audio473189_track_descriptions, R.array.Audio473189_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473189_track_types, R.array.Audio473189_track_files);
                needRefreshAction = playlistExpandable;
            }
            if ( Audio473189_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bottomLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bottomLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captured once here from the default display.
            displayRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Called just before the given Dialog id is shown.  We wait
     * until now to insert the Dialog contents.
     *
     * @param dialogId The ID of the dialog
     * @param dialog   The pre-created dialog
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, station info and description, shows heading,
                // divider and text only when its text is non-empty and hides all three otherwise;
                // a missing title shows track_has_no_title. Nothing is filled unless
                // showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        boolean titleExists = trackInfoTitle != null   && trackInfoTitle.length() > 0;
                        titleText.setText(titleExists ? trackInfoTitle :  getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText      = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText      = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText      = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText      = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText      = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out, when the
                                // content is tall enough to accept the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // The fetch starts here rather than in onContextItemSelected, so a progress dialog
                // restored after recreation starts it again from the saved item. Live streams
                // fetch station info unless the url already produced none, in which case the
                // dialog shows at once with empty info. Other items read tags from an asset or a
                // file.
                final AudioItem aItem = pendingTrackInfoItem;
                // The state of pendingTrackInfoItem determines whether we will actually create the
                // task:
                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {

                        // A live stream: fetch its station info unless its page held no status before.
                        String url = aItem.url;
                        if (isNewStreamUrl(url)) {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new ShoutcastInfoListener(this, aItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { url });
                        } else {
                            showTrackInfoDialog(aItem, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoCallback infoCallback = new TrackInfoDialogCallback(this, aItem);
                        if (aItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = aItem.url;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "a" and uri "b.mp3" open "a/b.mp3". A dialog
                                // restored before the playlist has loaded has no folder yet.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, aItem));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(infoCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { aItem.url });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the progress dialog starts no task and
                    // TrackInfoErrorTask is posted.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;

        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track info view
     * is inflated here and kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
     * and cancel both clear showingTrackInfo, so the dialog is not saved as shown afterwards.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and removes the dialog so the next request
                // builds a fresh one; with no task the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item always shows as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set, and a spinner requested
        // earlier starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        // Cancels any running track info fetch and drops the pending item and the service
        // reference; unbinding already happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Repeat choices need a playlist. Shuffle choices leave handled false, so after the mode
        // changes the base class also receives the item.
        boolean handled = false;
        Intent shareIntent;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus a shareable url while
                // it is prepared, then the current playlist item, then the app title.
                String nowListening = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        nowListening = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.hasShareableUrl()) {
                            if (nowListening.length() > 0) {
                                nowListening += " ";
                            }
                            nowListening += currentAudioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowListening = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowListening.length() == 0) {
                    nowListening = getString(R.string.listening_to,
                            AppNames.getTitle(this, appNameResId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListening);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first so refreshPlaylistView can scroll back after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:

                break;

        }
        // Unhandled items return whatever the base class returns.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshPlaylistView can restore the scroll position later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved modes each time the menu opens; a mode
        // other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true );
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and pick the sound type; the track
        // comes from pendingTrackIndex. A denial sets nothing, and the pending request is cleared
        // in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an expanded playlist is expanded again, and a saved one is
        // reloaded, or expanded anew when it is older than 24 hours.
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio473189_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when set, because onCreate treats its presence as a
        // fetch to restart.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_STREAM_URL, lastBadStreamUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog is shown; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Lets onCreate show the same title before the service reconnects.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }


    /**
     * Binds the activity to the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, since the preference can change while the activity is stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind started by playTrack is still pending, so the connection is never
        // bound twice.
        if (! audioServiceBound && ! audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.ixmevan.suararingthonmebayilucu.audio.action.START", null,
                    this, AudioService.class);

            bindIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // bindService's result is stored at once, so a successful request counts as bound
            // before onServiceConnected runs; a failed one leaves the flag false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the AudioService:
        if ( audioServiceReceiver == null) {
            // Each receiver is registered through LocalBroadcastManager only while its field is
            // null, and onStop unregisters and nulls it so the next onStart registers again.
            IntentFilter filter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.broadcast.STATE_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for broadcasts from the SetRingtoneService:
        if ( setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for broadcasts from the PlaylistManager:
        if ( playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until onServiceConnected runs audioService may be null, and this shows the reset state;
        // the connection callback refreshes the controls again.
        updatePlayerControls();

    }
    /**
     * Unbinds the activity from the AudioService and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio473189_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling lets the sync loop end at its next item and keeps onPostExecute from
            // redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, since bindService was already called for it.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if ( audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Free up the views for GC'ing:
        trackTitleView = null;
        seekBar = null;

        // A spinner left running would otherwise stay on the menu item after the activity returns.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch colour and the controls keep their background; a textColor of -1
        // likewise falls back to the theme in applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This broadcast receiver class listens for broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * This broadcast receiver class listens for broadcasts from the PlaylistManager and
     * updates the UI accordingly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was serving the old playlist is decided before the field is
                // replaced: true when the service exists and holds no playlist or the same
                // playlist.
                boolean playlistBeingServed = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistBeingServed = false;
                }
                // Keep the modes saved in the SharedPreferences over the loaded playlist's.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist =  Audio473189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The order is service sync, list redraw with any pending autoplay,
                    // indicators, then a save so the file matches the installed list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicatorFromService();

                    savePlaylist();

                    // A service that was serving the old list receives the new one again, after
                    // syncServicePlaylist.
                    if (playlistBeingServed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();
                    // A service paused on this list restarts the blinking of the time after the
                    // swap.
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save, since the expand request asked the
                // manager to save after expanding; the spinner stops even when no playlist came
                // back.
                boolean playlistBeingServed = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistBeingServed = false;
                }
                // Keep the modes saved in the SharedPreferences over the expanded playlist's.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist =  Audio473189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicatorFromService();

                    if (playlistBeingServed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action on save.
            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This broadcast receiver class listens for broadcasts from the AudioService and
     * updates the UI accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list never changes these controls.
            if (! isPlayingThisPlaylist()) return;

            if ("com.ixmevan.suararingthonmebayilucu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.STATE");
                intent.getIntExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if ( audioService != null) {
                            // Preparing shows the new title and the pause button at once and
                            // resets the time before the track is ready.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title, but a no-track title is left as it is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Update the seekbar as well:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list redraws on every state change so row icons follow the playback state.
                RecyclerView.Adapter adapter =recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent
                            .getIntExtra("com.ixmevan.suararingthonmebayilucu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a shown title other
                // than no_track is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the title until the next text or state change.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * An asynchronous task that syncs the cache states of the playlist items with the
     * cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by onServiceConnected before execute; doInBackground reads the activity's fields
         * from a background thread.
         */
        Audio473189 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            // Brings each playlist item's cache entry in line with its file and with playback. A
            // cached entry whose file check fails loses its cached flag, and a DOWNLOADED one
            // becomes cached or NONE. Because fileExists also requires Wi-Fi, every such check
            // fails while Wi-Fi is not connected. QUEUED entries start downloading when online;
            // PLAYING or STREAMING on any row not being played become STOPPED.
            Playlist playlist = activity.playlist;
            boolean refreshRequired = false;

            if (playlist != null && activity.cacheService != null) {

                boolean connectedToWifi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isAvailable();

                if (activity.audioService != null) {
                    boolean isListeningPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() serves as the current item,
                    // and isListeningPlaylist being false keeps every row out of the mirroring
                    // below.
                    AudioItem listeningAudioItem = isListeningPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < itemCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isListeningItem = item.isSameAs(listeningAudioItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = connectedToWifi
                                            && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (! fileExists) {
                                        activity.cacheService.setItemCached(url, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = connectedToWifi
                                            && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (fileExists) {
                                        // The file is valid
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        // The file is not valid
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! isListeningPlaylist || ! isListeningItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshRequired = true;
                                }
                            }

                            // Mirror the playback state on the item being listened to.
                            if (isListeningPlaylist && isListeningItem) {
                                // The played row gets PLAYING, or STREAMING while streaming, or
                                // PAUSED; a stopped service leaves its state as it is.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }

                                    activity.cacheService.setItemStatus(url, cacheState);
                                    refreshRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run and no playback
                    // state is mirrored.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = connectedToWifi
                                            && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (! exists) {
                                        activity.cacheService.setItemCached(url, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = connectedToWifi
                                            && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (exists) {
                                        // The file is valid
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as Object to onPostExecute.
            return new Boolean(refreshRequired);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean refreshRequired = (Boolean)result;

            // Runs on the main thread; the list redraws only when some entry changed and the task
            // was not cancelled.
            if (! isCancelled() && refreshRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

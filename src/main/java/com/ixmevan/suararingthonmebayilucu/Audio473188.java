/*
 * Drives a playlist screen whose playlist either comes straight from resource arrays or, when
 * expandable, from Audio473188_PlaylistManager, which loads or expands it and answers with local
 * broadcasts. onStart binds the playback and cache services and registers three receivers, and
 * onStop saves, unbinds and unregisters, so all of this is redone each time the screen becomes
 * visible. After connection the activity and AudioService usually share one Playlist object, and
 * playback commands go out as start intents whose action strings the service supplies. Shuffle and
 * repeat modes live in a shared preferences file and are always read back from there. Track info
 * moves from a context menu through a progress dialog and a background task to a result listener
 * and finally an info dialog.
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
 * Playlist screen with playback controls. It binds to AudioService for playback and to
 * AudioCacheService for downloads, and receives playlists from Audio473188_PlaylistManager through
 * local broadcasts. It also shows track info, toggles shuffle and repeat, shares what is playing,
 * and sets a track as ringtone, notification or alarm sound.
 */
public class Audio473188
    extends AndromoActivity
    implements
        View.OnClickListener,
        com.ixmevan.suararingthonmebayilucu.PlaylistAdapter.ItemClickListener,
        com.ixmevan.suararingthonmebayilucu.PlaylistAdapter.ContextMenuCreator
{
    /**
     * -1 means not looked up yet; onCreate fills it in.
     */
    int appNameResId = -1;
    private static boolean fallbackEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it
     * whether the parent dashboard lists this class, and the answer decides the Up arrow in the
     * base onCreate.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The playlist shown in the list. onCreate builds it directly when the playlist is not
     * expandable; otherwise it arrives from the manager's LOADED or EXPANDED broadcast and stays
     * null until then. After the service connects it is often the very object the service plays,
     * so index, shuffle and repeat changes made here are seen by the service as well.
     */
    private Playlist playlist;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track plays as soon as both the playlist and a bound service exist.
     * onCreate sets it false, and both the service connection and refreshPlaylistView reset it
     * after acting, so it fires at most once.
     */
    private boolean pendingAutoPlay;

    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Set on connection and dropped in onDestroy. Nearly every playback path checks it for null,
     * because binding is asynchronous and the screen can be used before it completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
     * binds only when both are false, and playTrackAt may also start a bind. onStop unbinds when
     * either is true and then resets both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so it is already true while the bind is
     * pending. It is set again on connection and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheCallback pendingLoader;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
     * creates and registers it, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this set. The value survives recreation
     * under StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable, since only a
     * manager-backed playlist can be rebuilt.
     */
    private boolean refreshActionNeeded;
    /**
     * True when the playlist is loaded and expanded by Audio473188_PlaylistManager rather than
     * built straight from resources. It gates saving in onStop and reloading in onRestart, and is
     * restored from saved state when there is any.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever the menu drops that
     * item. While it is null the spinner methods change nothing visible and only record the
     * request.
     */
    private MenuItem refreshMenuItem;
    /**
     * The cache sync started on each cache connection. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 means no ringtone request is pending; always set and cleared together with
     * pendingItemIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Content view of the info dialog, inflated in onCreateDialog for GET_INFO. It stays null
     * until that dialog is first created, which is why onPrepareDialog and onSaveInstanceState
     * check it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. onSaveInstanceState reads it from the open
     * dialog, onCreate restores it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the texts of the info dialog's sections. showTrackInfo fills them
     * before calling showDialog, and onPrepareDialog hides any section whose text is null or
     * empty. All of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up, or null. Result listeners compare against it by
     * reference, so clearing or replacing it makes any older result be dropped. It is saved under
     * GettingTrackInfo while set.
     */
    AudioItem pendingItem;
    /**
     * The background lookup for pendingItem. It is kept so that cancelling the progress dialog or
     * destroying the activity can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with stream URLs by isNewStreamUrl and kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadStreamUrl;
    /**
     * True while the info dialog should be shown. onPrepareDialog fills GET_INFO only when it is
     * set, and onSaveInstanceState reads the dialog's scroll offset only then. The OK button and
     * cancelling both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The text last passed to setTrackTitle, or null before the first call. It is saved and
     * restored across recreation and decides whether the service's now-playing text may replace
     * what is shown.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Swatch color last used as the control bar background. It is set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * These apply until applyThemeColors replaces them.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Set in onCreate and used without null checks by the methods that redraw rows, so those
     * methods must not run before onCreate.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached view lookups. A null field means the view was not looked up yet or, for the title and
     * seek bar, was dropped in onStop. The setters look the view up again on demand, and a layout
     * without the view turns them into no-ops.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;

    private TextView totalTimeView;
    /**
     * Created on the first showToast call and reused for every later message.
     */
    private Toast toast = null;
    /**
     * The visibility the next blink tick applies. It starts false, so the first tick hides the
     * time and the second shows it again.
     */
    private boolean blinkOn = false;

    /**
     * Dialog ids for showDialog: GET_INFO is the info dialog, and GETTING_INFO is the progress
     * dialog shown while it loads.
     */
    static final int GET_INFO = 2;
    static final int GETTING_INFO = 3;

    /**
     * Switches for the sound and share features. All start true and nothing in this class changes
     * them, so the context menu offers every entry its other conditions allow.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String APP_PREFS_TAG = "com.ixmevan.suararingthonmebayilucu.AudioActivity";

    /**
     * Created together with the activity on the main thread, so runnables posted to it run there.
     * The result listeners and error paths use it to reach the UI from other threads.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track's
     * time blinks. stopBlinking restores VISIBLE so the view does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
            return;
        }
    });

    /**
     * Both callbacks run on the main thread, so the fields they set can be read by the UI code
     * without locking.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose service reference resolves to an
            // AudioService; any other binder throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // refreshPlaybackUi runs before the playlist is handed over below. When the service
            // starts empty it therefore finds no matching playlist yet and draws the idle
            // controls.
            serviceBound = true;
            refreshPlaybackUi();
            // blink the time while a track of this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // An empty service takes over the activity's playlist. A service that already holds a
            // matching playlist wins instead, and the activity adopts that object. After this,
            // activity and service share one playlist, so index or mode changes made through one
            // are seen by the other. Auto-start stays off either way, so playback only begins on
            // the explicit requests below.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // playerType 0 and setResumeOnLoad(false) go with every hand-over in this
                    // class, so the service starts this playlist only on an explicit play request.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false); // do not auto-start
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false); // do not auto-start

                    // The adapter switches to the service's object so the rows show the service's
                    // current index and playback state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track passed in the launching intent takes priority over first-track autoplay.
                // Both requests are cleared so that a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    // If the user selected a track to play,
                    // play it when the service starts.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are redrawn from the saved preferences rather than from the service, because
            // the toggle handlers read the preferences back.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());

        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect the cache service gets audio_cache.dat through setCurrent, and this screen's
        // Audio473188_cache.dat is then passed to loadAndMerge. Only after both calls does a
        // CacheSyncTask compare every row with the network and playback state.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // As with the audio connection, the binder must be a ServiceBinder whose reference
            // resolves to an AudioCacheService, or this cast throws.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio473188_cache.dat");
            // A fresh task is created on every connection, because an AsyncTask can be executed
            // only once. onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio473188.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Reschedules itself once a second only while the service reports playing, so a pause or stop
     * ends the loop without a cancel; refreshPlaybackUi starts it again. A position of -1 means
     * the service has none, and the clock shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The bar's max is the service's duration, so the position goes onto the bar
                    // unchanged.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // Here pos is -1. SeekBar clamps a progress below its minimum, so the bar
                        // shows the start while the clock reads 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        // Used only to word the error toasts in setRingtoneFromTrack, where the type is always one
        // of the three accepted values.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String buildEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    ////////////////////////////////////
    //
    // DIALOGUES
    //
    ////////////////////////////////////

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is set for both buttons, so it has to switch on the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request so onActivityResult can resume it when the system settings screen returns
     * with request code 50. A negative answer or a cancel clears both pending fields, so a later
     * result cannot act on a stale row.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where write access to system settings is
                                // granted. The package URI selects this app's entry on that page.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixmevan.suararingthonmebayilucu"));
                                // Request code 50 is the code onActivityResult waits for.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio473188.this.pendingRequestCode = -1;
                                Audio473188.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio473188.this.pendingRequestCode = -1;
                        Audio473188.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * requestCode is both the context menu group id (1 ringtone, 2 notification, 3 alarm) and the
     * runtime permission request code. onRequestPermissionsResult maps it back to the sound type.
     * The code and the row index stay in the pending fields until the request ends, whichever way
     * it ends.
     */
    private void requestStorageAndSetRingtone(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // This runs only after canWriteSettings has passed, so a sound is set only with both
        // write-settings access and the storage permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If the user has denied before, an explanation comes first, and the system prompt
                // follows only after the positive button.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which equals requestCode here
                                        // because both pending fields were set on entry. The
                                        // answer reaches onRequestPermissionsResult with that
                                        // code.
                                        ActivityCompat.requestPermissions(Audio473188.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio473188.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio473188.this.pendingRequestCode = -1;
                                        Audio473188.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio473188.this.pendingRequestCode = -1;
                                Audio473188.this.pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // When no rationale is due, as on a first request, the system prompt appears
                // directly. The answer reaches onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // request codes are the context menu group ids
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
                // nothing but still clears the pending fields below.
                case 1:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once, because nothing waits for a callback on this path.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    ////////////////////////////////////
    //
    // PLAYLIST
    //
    ////////////////////////////////////

    /**
     * Launch an intent to load the playlist.
     *
     * @param maxAgeInMillis
     *      The maximum age of the playlist,
     *      before it is considered 'stale'.
     */

    private void loadPlaylist(long maxAgeInMillis)
    {
        // Only the file name and the max age travel in the intent; the result comes back as a
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.LOAD", null, this, Audio473188_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so every path reads and writes one playlist file.
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME", "Audio473188_playlist.json");
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        // Replies reach this screen only while playlistReceiver is registered, that is between
        // onStart and onStop.
        startService(intent);
    }

    private void savePlaylist()
    {
        // Asks the manager to write the activity's playlist to the shared JSON file. onStop calls
        // it for expandable playlists, and the LOADED handler calls it right after applying the
        // saved modes.
        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.SAVE", null, this, Audio473188_PlaylistManager.class);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME", "Audio473188_playlist.json");
        // The playlist itself is handed over through setCurrentPlaylist, because the intent
        // carries only the file name.
        Audio473188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. The manager's
     * PLAYLIST_EXPANDED reply installs the result. That reply and an ERROR carrying
     * ERROR_EXPANDING both stop the spinner started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio473188_PlaylistManager.class);
        // The manager fills this empty playlist from the resource arrays below. It carries the
        // same key and id as the one built in onCreate, so the two match.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio473188/playlist_903211_417767_473188";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        // The new playlist takes the saved shuffle and repeat modes, so a rebuild keeps the user's
        // choices.
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist is built and registered with setCurrentPlaylist before the start
        // intent goes out, so it is already in place when the manager handles the request.
        Playlist p = builder.build();
        Audio473188_PlaylistManager.setCurrentPlaylist(p);

        // The four arrays travel as resource ids, so the manager reads the track files, titles,
        // descriptions and types itself.
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473188_track_files);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473188_track_titles);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473188_track_descriptions);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473188_track_types);
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME", "Audio473188_playlist.json");
        intent.putExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. If the service holds another playlist that does not match the new one, the
     * method returns early and the service keeps its own playlist. If the service holds the
     * activity's own playlist object, the index mapping is skipped and only the playback state is
     * copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is still
                    // the service's current item. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URL alone, so a reloaded entry
                    // with the same address is still found. With no current item the index becomes
                    // -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service was on the item at index 4 of its old list, and
                            // after a reload that entry sits at index 2. indexOf returns 2, so the
                            // new playlist's current index becomes 2.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whether or not an index was mapped, so the rows show the service's real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no playlist. In that case no mapping is done and
            // the service simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The adapter is created on first use; after that only the playlist inside it is swapped, so
     * the adapter's listeners carry over across reloads.
     */
    void refreshPlaylistView()
    {
        // Does nothing until onCreate has set recycler. The adapter, the scroll restore and the
        // autoplay handling all depend on it.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                // The activity is both click listener and menu creator, so a row tap reaches
                // onItemClick and a long press reaches onCreateItemContextMenu.
                PlaylistAdapter adapter =
                        new PlaylistAdapter(
                                this,
                                this, // itemClickListener
                                this, // contextMenuCreator
                                playlist,
                                R.layout.audio_list_row_audio473188
                        );
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
            }
            }

            // The scroll position comes from the activity-private preferences written by
            // savePlaybackState.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to 0 when nothing has been saved yet, so the list starts at the top.
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // Autoplay needs both a playlist and a bound service. Without the service the requests
            // stay set, and onServiceConnected handles them instead.
            if (playlist != null && audioService != null) {
                // ...and the user selected a track to play...
                if (autoPlayTrack >= 0) {
                    // A pending autoplay starts a track only when the service is preparing or is
                    // paused on a different playlist. A service already playing or paused on this
                    // playlist is left alone. Both requests are used up either way.
                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPausedOnOtherPlaylist = audioService != null && audioService.isPaused() && !isSamePlaylist;
                    boolean isPreparing = audioService != null && audioService.getState() == AudioService.PlaybackState.Preparing;
                    if (isPreparing || isPausedOnOtherPlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                // ...or the first track is waiting to be played...
                } else if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPausedOnOtherPlaylist = audioService != null && audioService.isPaused() && !isSamePlaylist;
                    boolean isPreparing = audioService != null && audioService.getState() == AudioService.PlaybackState.Preparing;
                    if (isPreparing || isPausedOnOtherPlaylist) {
                        playTrackAt(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    ////////////////////////////////////
    //
    // TRACK INFO
    //
    ////////////////////////////////////

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the pending fields first makes any later result for the same request fail the
        // pendingItem check in the result listeners, so it is dropped. The dialog work is posted
        // to the handler so it runs on the main thread whichever thread delivered the result.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(GETTING_INFO);
                    // Compared by reference with ShoutcastInfo.empty(), the value onPrepareDialog
                    // passes when it skips the metadata fetch, so that case takes the plain-title
                    // branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With a stream name, e.g. title "Intro" and name "Live mix", the title
                        // becomes "Intro", a blank line, then "Live mix", joined with the platform
                        // line separator.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + newline + newline + info.getSongTitle() :
                                item.title;

                        // streamStatus is an int flag; any non-zero value counts as online.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        // Without stream info the title is the item's own. The stream text is
                        // empty, so onPrepareDialog hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections of the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes straight from the item, so its section shows whenever
                    // the item has a non-empty one.
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes the framework call onPrepareDialog for GET_INFO, which
                    // reads the fields set above, so they must be assigned first.
                    showDialog(GET_INFO);
                    isNewStreamUrl(item.url);
                }
            });
        }
    }

    /**
     * Receives the stream metadata for one item and passes it on only while that item is still the
     * pending one.
     */
    public class MetadataResultListener implements MetadataFetchTask.ResultListener {

        private AudioItem item;

        public MetadataResultListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onError(final String url, int error)
        {
            // An error clears the pending request and posts the error toast to the main thread.
            Audio473188.this.pendingTask = null;
            Audio473188.this.pendingItem = null;
            if (handler != null) {
                handler.post(new Audio473188ErrorToast(Audio473188.this));
            }
        }

        public void onResult(ShoutcastInfo info)
        {
            // Compared by reference. After a cancel, a newer request or destruction, pendingItem
            // is null or another item, so this late result is ignored.
            if (Audio473188.this.pendingItem == item) {
                showTrackInfo(item, info);
            }
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the error with the item's URL in brackets
     * and closes the progress dialog.
     */
    public class AssetErrorRunnable implements Runnable {

        private AudioItem item;

        public AssetErrorRunnable(AudioItem item)
        {
            this.item = item;
        }

        public void run()
        {
            // For a url of "a.mp3" the message is the error text followed by " (a.mp3)".
            String message = getString(R.string.error_could_not_get_selected_item) + " (" + item.url + ")";
            Toast.makeText(Audio473188.this, message, Toast.LENGTH_LONG).show();
            // removeDialog also discards the cached dialog, so the next showDialog builds a new
            // one.
            Audio473188.this.removeDialog(GETTING_INFO);
        }
    }

    /**
     * Closes the progress dialog when it is prepared with no pending item.
     */
    public class DismissTrackInfoRunnable implements Runnable {

        public void run()
        {
            removeDialog(GETTING_INFO);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadStreamUrl; a null URL never counts as
     * new.
     */
    private boolean isNewStreamUrl(final String url) {
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    ////////////////////////////////////
    //
    // SHUFFLE
    //
    ////////////////////////////////////

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // valueOf throws on an unknown stored name rather than returning null, so the fallback
        // chain below runs only when no preferences object comes back.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // With nothing stored the default is SEQUENTIAL, so a first run starts unshuffled.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * The primary color marks shuffle as on and the secondary color marks it as off. The button is
     * looked up on every call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // shuffleMode must not be null, since a switch on a null enum throws
            // NullPointerException.
            switch (shuffleMode) {
                // Shuffle on only retints the current drawable; off also resets the drawable.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. It then stores the mode under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) { // by reference to the activity's playlist
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only when turning shuffle on; turning it off keeps the current
                // order.
                playlist.shuffle();
            }
        }

        if (audioService != null) { // by reference to service's playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's playlist is shuffled only when its items differ from the
                    // activity's playlist, which was just shuffled above. A shared or identical
                    // list is shuffled once.
                    if (playlist == null || !servicePlaylist.isIdenticalTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        // The icon changes first. commit then writes synchronously, so the next
        // getSavedShuffleMode already returns the new mode.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so changes made there are silent, while taps on the
        // shuffle button show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    ////////////////////////////////////
    //
    // REPEAT
    //
    ////////////////////////////////////

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same lookup as for shuffle: REPEAT_MODE defaults to OFF, valueOf throws on an unknown
        // name, and the fallback chain runs only without a preferences object.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * ONE_TRACK gets the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, secondary for off and primary for all tracks.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // repeatMode must not be null, for the same reason as in updateShuffleIcon.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This filter replaces the one set on the line above, so the visible tint is
                    // primaryColor.
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, then stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) { // by reference to service's playlist
            // The service gets the mode through its own setter, whereas setShuffleMode writes the
            // field of the service's playlist directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) { // by reference to the activity's playlist
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // Synchronous, so the next tap on the repeat button reads this value and moves on
                // to the following mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    ////////////////////////////////////
    //
    // SHARE
    //
    ////////////////////////////////////

    private String formatNowPlaying(AudioItem item)
    {
        // Album, artist and year go in brackets after the title, joined with ", " in that order,
        // and the URL follows after a space. Title "Intro" with artist "Band" gives "Intro (Band)
        // " plus the URL. An item with no title contributes only its URL. The result is always
        // wrapped in listening_to.
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Intro", album "Live" and artist "Band" give "Intro (Live,
                // Band)". With none of the three, only the title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    builder.append(title)
                            .append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear){
                        builder.append(year);
                    }
                    builder.append(")");
                } else {
                    builder.append(title);
                }
                // The URL is added only when the item reports it as shareable. The untitled branch
                // below adds any non-empty URL without that check.
                if (item.hasShareableUrl()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.url);
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    builder.append(item.url);
                }
            }
        }
        return getString(R.string.listening_to, builder.toString());
    }

    ////////////////////////////////////
    //
    // UI
    //
    ////////////////////////////////////

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace its text instead of
            // queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Writes the elapsed time and looks the view up on first use. Without the view the call does
     * nothing.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration view.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies the control colors; -1 takes the primary
     * color from the toolbar theme.
     */
    private void applyThemeColors(int controlColor)
    {
        // With -1 and no toolbar theme, primaryColor keeps its previous value, initially
        // 0xdfffffff. The secondary color defaults to the primary and is derived from the theme
        // when one exists.
        int color = controlColor;
        if (controlColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // Resolved in a context themed with the toolbar theme, so the value is that
                // theme's primary text color.
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor; // use same
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // ThemeUtils receives primaryColor together with the themed context when it derives
            // the secondary color.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // These views are looked up afresh rather than through the cached fields, and any that are
        // missing are skipped.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators use the secondary color.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }


    ////////////////////////////////////
    //
    // CONTROLS
    //
    ////////////////////////////////////

    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop nulls seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Taken once for this refresh. The seek listener below checks again at drag time,
            // since the playlists can change after this refresh.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (audioService != null && isPlayingThisPlaylist) {
                seekBar.setEnabled(true);
                // Until the service is prepared the bar is only reset to 0; its max, the title and
                // the times keep their previous values.
                if (audioService.isPrepared()) {
                    int maxDuration = audioService.getDuration();
                    // The bar's range is the duration, so progress and service position share
                    // units and a dragged value goes to seekTo unchanged.
                    seekBar.setMax(maxDuration);

                    // The title is taken from the service only when none is shown yet or it reads
                    // "no track", so a newer status or error text is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows the bar at 0 and the clock at 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater, which keeps rescheduling itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Every refresh sets a new listener, which replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the clock follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // This also sets statusText to no_track, which lets the next prepared refresh take
                // its title from the service.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recycler must already exist; onCreate sets it.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    // The rows are redrawn so their indicators match the idle state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return;
    }

    private boolean isPlayingThisPlaylist()
    {
        // Means the service holds a matching playlist, whatever its playback state.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is updated before the view, so later title decisions and the saved state use the
     * latest text even when the view is missing.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
        return;
    }

    /**
     * Plays a row. The activity's playlist goes to the service first, so TRACK_INDEX refers to
     * this playlist's order. trackTitleView is nulled so the next title update looks the view up
     * again. If the service is not bound yet, the same intent is used to bind and the connection
     * callback refreshes the screen; otherwise the refresh happens here.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recycler must already be set, because it is read here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // position must be a valid adapter index. With no adapter or no item nothing is started,
        // although the playlist's current index has already moved.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeOnLoad(false); // do not auto-start
            // The play action string comes from the service, and the intent targets the service's
            // runtime class.
            String action = audioService.getPlayAction();

            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this playlist, and exactly one of the two buttons is
        // visible.
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // GONE rather than INVISIBLE, so the hidden button takes up no space.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before the menu is created there is no item to animate, so the request is kept in
     * refreshProgressPending until onCreateOptionsMenu.
     */
    void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            // The progress layout becomes the item's action view and is shown in place of its
            // icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the action view so the icon returns, and drops a pending start so that creating the
     * menu later does not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * A named file, unlike the activity's own getPreferences file, which holds the list position
     * and playback state.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(APP_PREFS_TAG, MODE_PRIVATE);
    }

    /**
     * Called from onPause and before a refresh. Nothing is written before onCreate has set the
     * layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            SharedPreferences prefs = null;
            // Find the first 'full' position
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no fully visible row, which is stored as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // These values go to the activity-private preferences; shuffle and repeat modes live
            // in the APP_PREFS_TAG file.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        // -1 is written when the playlist has no current track.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Checks run in order: external storage must be mounted, the row must exist, a live stream is
     * always refused, and the ringtone type needs a device with phone service. Notification and
     * alarm sounds are allowed without a phone. SetRingtoneService does the write and also gets
     * the playlist folder.
     */
    private void setRingtoneFromTrack(int itemIndex, int type)
    {
        // MEDIA_MOUNTED means mounted with read and write access, so a read-only mount fails this
        // check.
        boolean ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!ready) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An index outside the playlist gives a null item and leads to the selected-item error
            // below.
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                // Live streams can't be used; a ringtone needs a device with a phone.
                boolean allow = true;
                if (item.type.isLiveStream()) {
                    allow = false;
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    allow = false;
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                if (allow) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // AudioItem is Parcelable, as its use with putParcelable in
                    // onSaveInstanceState shows, so the whole item travels in the intent.
                    intent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the timer and forces the time visible, whichever phase the blink was in. Both steps
     * need currentTimeView.
     */
    void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getPath(filename)).exists();
    }

    ////////////////////////////////////
    //
    // PREFERENCES
    //
    ////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio473188_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Makes the base onCreate install R.id.toolbar as the action bar.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    ////////////////////////////////////
    //
    // CONTEXT MENUS
    //
    ////////////////////////////////////

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Group ids are the action codes that onContextItemSelected switches on, and every item id
        // is the row index that handler uses to find the track. An out-of-range index gets no
        // entries. The track-info entry needs a non-null item; the sound and share entries are
        // added either way.
        if (playlist != null && playlist.isValidIndex(index)) { // real items only
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, the same check setRingtoneFromTrack
            // applies.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index; -1 marks an entry not tied to a row.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids select the action and match the ones assigned in onCreateItemContextMenu.
        switch (item.getGroupId()) {

            // pendingItem must be set before showDialog, because onPrepareDialog for GETTING_INFO
            // reads it to start the lookup.
            case 6: { // track info
                if (playlist != null) {
                    // getItem is called without an isValidIndex check, because the menu offers
                    // entries only for valid rows; a null result is still handled.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_INFO);
                    }
                }
                return true;
            }

            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access comes first. Without it the user is sent to the system
                    // page, and the storage step resumes from onActivityResult.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }

            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }

            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }

            case 4: { // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);
                            // An empty message falls back to the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNames.getTitle(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in extras count as the same one, so a reused code would return the
                        // earlier one with its old track index. Player type 0 and the playlist id
                        // tie the play request to this playlist, and it carries an intent that
                        // loads this activity's saved playlist file.
                        int requestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixmevan.suararingthonmebayilucu.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_MANAGER_PREFIX", Audio473188_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TITLE", title);
                        }
                        // The load PendingIntent gets its own fresh request code for the same
                        // reason, so each play request carries its own load intent.
                        Intent loadIntent = Audio473188_PlaylistManager.createLoadIntent(this, "Audio473188_playlist.json");
                        playIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // With flags 0 an existing matching PendingIntent would be returned
                        // unchanged; the fresh request codes keep each one distinct.
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly. Otherwise
                        // the same request goes out as a start intent with AUTOPLAY set and the
                        // play PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pendingPlay);
                        } else {
                            Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Unlike download-and-play, this path passes no play PendingIntent,
                            // and its start intent sets AUTOPLAY to false.
                            cacheService.startDownload(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }

            case 14:
            // Both groups just play the row, the same as tapping it.
            case 15: {
                playTrackAt(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: { // pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; on any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: { // rewind
                // Rewind on the playing row seeks the service to 0 and also clears the cached
                // resume position. On any other row only the cached position is reset, which needs
                // the cache service. The rows are redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The resume position is keyed by the row's URL.
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: { // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // With the cache service bound the file is deleted directly, and the start
                        // intent below is skipped.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    ////////////////////////////////////
    //
    // INTERFACES
    //
    ////////////////////////////////////

    @Override
    public void onItemClick(int index)
    {
        // A negative index means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override // View.OnClickListener
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this playlist to the service on every press, even when the
                        // service was on another playlist, and asks for the playlist's current
                        // index.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        String action = audioService.getPlayAction();

                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        // Without a playlist the service is asked for track 0.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                        // Unlike playTrackAt, this neither resets resume-on-load nor refreshes the
                        // screen. The controls are updated by the STATE_CHANGED handler when the
                        // service reports the new state.
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    // Pause and stop go to whatever the service is playing, without the playlist
                    // check that prev and next make.
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // When the service is on another playlist, prev and next only move this
                        // playlist's selection and redraw the rows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    // Toggles against the saved mode, not the playlist's field.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    // Each tap advances OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    ////////////////////////////////////
    //
    // ACTIVITIES
    //
    ////////////////////////////////////

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent dashboard's class list; isParentReachable looks for this class in it.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The helper ignores the style argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    ////////////////////////////////////
    //
    // LIFECYCLE
    //
    ////////////////////////////////////

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate sets the content view and the toolbar, so the lookups below find the
        // inflated layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ///////////////////////////////////////////
        //
        // ACTIVITY
        //

        setToolbarTitle(R.string.Audio473188_activity_title);

        // The control bar comes from a stub in the content layout. Without the stub the controls
        // are simply not found below.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // View.NO_ID keeps the inflated layout's own root id instead of replacing it with an
            // inflated id from the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        // recycler must exist in audio_main; it is used without null checks from here on.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }

        // Handle restored state
        boolean isGettingData = false;
        // Track-info state is restored here. An item still being looked up comes back in
        // pendingItem and counts as a lookup in progress.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingData = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored status at once, before the service connects.
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is still loading, no second request is started. The expandable flag is
        // recomputed only without saved state, because otherwise it was restored above.
        boolean wasInProgress = Audio473188_PlaylistManager.isLoadingOrExpanding(this);
        if (!wasInProgress) {

            // Whether the playlist goes through the manager is decided from the track type and
            // file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473188_track_types, R.array.Audio473188_track_files);
            if (playlistExpandable) {
                // Max age 0 while track info is shown or being fetched; one day otherwise.
                long maxAge = ((showingTrackInfo || isGettingData) ? 0 : DateUtils.DAY_IN_MILLIS);
                refreshActionNeeded = true;

                // The reply arrives as a broadcast for PlaylistManagerReceiver; until then
                // playlist stays null and the list is empty.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio473188/playlist_903211_417767_473188";
                // A playlist that is not expandable is built straight from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio473188_track_files, R.array.Audio473188_track_titles, R.array.Audio473188_track_descriptions, R.array.Audio473188_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // In this branch the playlist exists at once, so refreshPlaylistView can fill the
                // list before the service connects.
                playlist = resourceBuilder.build();

                // If the service is not bound yet, any autoplay request is left for the connection
                // callback.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags get the same value, so the refresh item appears exactly when the
                // playlist is expandable.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio473188_track_types, R.array.Audio473188_track_files);
            }

            if (Audio473188_PlaylistManager.isExpanding(this)) {
                // An expansion started by an earlier instance is still running, so its spinner is
                // shown. If the menu does not exist yet, the request waits in
                // refreshProgressPending.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
           rotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the task and clearing pendingItem makes any late result fail the listeners'
        // pendingItem check.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here; the unbind itself happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending. onCreate treats its presence as a lookup in
        // progress and can then load the playlist with a max age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is open; otherwise it is not
        // written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info texts are saved whether or not the dialog is open.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            // When the activity comes back, an expanded playlist is expanded again and a saved one
            // is reloaded with a one-day max age. Other statuses trigger nothing.
            PlaylistStatus status = Audio473188_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // A full re-expand also shows the spinner again.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get persistent values
        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so a bind already in flight is not repeated; playTrackAt can start
        // one too.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.ixmevan.suararingthonmebayilucu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false, so the next onStart tries again.
            cacheBound = bindService(new Intent("com.ixmevan.suararingthonmebayilucu.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and nulled when unregistered in onStop, so
        // registrations stay paired across start and stop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.broadcast.STATE_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, a broadcast matches when it carries no
            // categories or only this one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        refreshPlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are written every time the screen pauses.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so two writes of the same file do not
        // overlap.
        if (playlistExpandable && !Audio473188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The sync loop checks isCancelled before each row, so this asks it to stop before the
            // services are unbound below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulled so the views are looked up again when the activity returns.
        trackTitleView = null;
        seekBar = null;

        // Drops the spinner and any pending start; the next refresh shows it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grant is read from canWriteSettings, not from resultCode. The storage step then runs
        // with the stored request and may prompt again.
        if (requestCode == 50) { // write settings permission
            if (canWriteSettings()) {
                // Both pending fields must still be set. A negative answer or a cancel in the
                // confirm dialog would have cleared them.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the request is interrupted, which counts as denied. The
     * pending fields are cleared on every outcome, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: // write external
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingItemIndex, because the callback carries only the
                    // request code.
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // write external
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // write external
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarControlColor)
    {
        // Tints the music controls with the toolbar color
        if (toolbarColor != -1) {
            // -1 means no swatch color, and the background is left unchanged; the control tint is
            // applied either way.
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Called even for -1, in which case applyThemeColors falls back to the toolbar theme.
        applyThemeColors(toolbarControlColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {

            // Scroll position and playback state are saved before the playlist is rebuilt.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Shows the no-current-track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // Sharing prefers the service's now-playing title plus its URL. Without a service
                // track it falls back to the playlist's current item, and to the app title if no
                // text came out.
                if (audioService != null && audioService.isPrepared()) {
                    // Example: with now-playing text "Intro" and a shareable URL, the message is
                    // listening_to applied to "Intro", followed by a space and the URL.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                         message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Formatted the same way as the share entry of the context menu.
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getTitle(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop from the menu reaches the service whatever playlist it plays, and counts as
                // handled even without a service.
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            // Unhandled items, the shuffle ones included, go to the base class, which handles Up.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Shown as an icon on the bar rather than in the overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh started before the menu
        // existed left refreshProgressPending set, and its animation starts here.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload ignores addShareItem and calls the framework's onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize 'shuffle mode' items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches the saved mode.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Initialize 'repeat mode' items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK checks the single entry, ALL_TRACKS the all entry, and OFF or any
                // other value the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default: // same
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Built once per id and kept by the framework until removeDialog; onPrepareDialog
            // refreshes the content each time the dialog is shown.
            case GET_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing by button and cancelling both clear showingTrackInfo, which
                            // decides whether the dialog state is saved and restored.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case GETTING_INFO: {
                // Dialogs are cancelable by default, so Back fires the cancel listener below.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling also clears pendingItem, so a result that still arrives is
                        // dropped by the result listeners.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Runs every time the progress dialog is shown and starts the lookup for pendingItem.
            // The task is kept in pendingTask so that cancelling the dialog or destroying the
            // activity can stop it.
            case GETTING_INFO: {
                if (pendingItem != null) {
                    // Live streams go through MetadataFetchTask and files through a tag-reading
                    // task. Every result goes through a listener that checks pendingItem.
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream whose URL is not new gets the info dialog at once, without
                        // stream metadata.
                        if (isNewStreamUrl(pendingItem.url)) {
                            // Copied into a local so the listener keeps the item this lookup was
                            // started for, even if pendingItem changes later.
                            AudioItem item = pendingItem;
                            MetadataFetchTask.ResultListener listener = new MetadataResultListener(item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else { // is file
                        AudioItem item = pendingItem;
                        // One handler serves both the asset task and the file-path task.
                        TrackInfoCallback listener = new Audio473188TrackInfoHandler(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String assetFileName = item.url;
                                // Assets sit under the playlist folder when one is set: folder
                                // "audio" and url "a.mp3" open "audio/a.mp3".
                                if (playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    assetFileName = playlist.folder + "/" + item.url;
                                }
                                // openFd throws for an asset stored compressed in the package,
                                // which lands in the IOException branch.
                                task.execute(getAssets().openFd(assetFileName));
                            } catch (IOException e) {
                                // On a failed open the pending fields are cleared and the error
                                // handling is posted, so the toast and the dialog removal run
                                // after this prepare call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(item));
                                }
                            }
                        } else { // is file path
                            FileInfoTask task = new FileInfoTask(listener);
                            // The task is stored before execute, so a cancel arriving right away
                            // can still reach it.
                            pendingTask = task;

                            task.execute(item.url);
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is closed by a posted call rather
                    // than from inside its own prepare.
                    if (handler != null) {
                        handler.post(new DismissTrackInfoRunnable());
                    }
                }
                break;
            }

            case GET_INFO: {
                // Each section, with its heading and divider line, is shown only when its text is
                // non-empty and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows track_has_no_title instead of a blank
                        // line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the new text is laid out.
                                // trackInfoScrollY is 0 for a new dialog and the saved offset
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Brings the cache service's per-track state in line with the current network and playback.
     * activity must be set before execute, because the background work reads the activity's
     * playlist and services directly. The result is a Boolean that tells whether any row changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the background work reads the activity's
         * fields through it.
         */
        Audio473188 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] dummy)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Network state is sampled once per run, so every row is judged against the same
                // snapshot.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isAvailable();

                if (activity.audioService != null) {

                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item stands in for the
                    // playing one, so no row matches it.
                    AudioItem playingItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameUrl = item.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                // A pinned entry stays pinned only while on Wi-Fi with its file on
                                // disk. A downloaded, unpinned entry becomes pinned under the same
                                // condition and otherwise drops back to NONE.
                                if (cached.cached) {
                                    // Example: a pinned row whose file exists stays pinned on
                                    // Wi-Fi, but off Wi-Fi it is unpinned and changed becomes
                                    // true.
                                    if (!(onWifi && activity.cachedFileExists(cached.filename))) {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cached.filename)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // A queued entry is started only when the network is available,
                                // and only for cacheable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) { // start if not started
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                     // A PLAYING or STREAMING mark on any row other than the
                                     // service's current item becomes STOPPED, so at most one row
                                     // shows as active.
                                     if (!isSamePlaylist || !sameUrl) {
                                         activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                         changed = true;
                                     }
                                }
                            }

                            // The current row follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the mark
                            // unchanged.
                            if (isSamePlaylist && sameUrl) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    activity.cacheService.setItemStatus(url, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else { // no audio service

                    // Without an audio service only the pin and download rules run; play marks are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if (cached.cached) {
                                    if (!(onWifi && activity.cachedFileExists(cached.filename))) {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cached.filename)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
            return new java.lang.Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            Boolean changed = (Boolean)data;
            // The list is redrawn only when the run was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        //
        // BroadcastReceiver
        //

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        //
        // BroadcastReceiver
        //

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this activity's playlist, so
            // playback of another playlist never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixmevan.suararingthonmebayilucu.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.STATE");
                intent.getIntExtra("com.ixmevan.suararingthonmebayilucu.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        // Playing refreshes the whole control bar, which also restarts the
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // Looked up again if the cached seek bar was dropped.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Stopped resets the bar and clock to the start and ends any blinking.
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title but leaves the "no track" text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // Paused makes the current time blink until a later Playing, Stopped
                            // or Preparing state stops it.
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text at once, before the
                            // track is ready, and resets the bar and clock.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track indicators follow.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ixmevan.suararingthonmebayilucu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". While the service is stopped, any
                // other text is blanked unless the title already reads "no track".
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    message = "";
                }
                setTrackTitle(message);

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixmevan.suararingthonmebayilucu.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null message leaves the title as it was.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        //
        // BroadcastReceiver
        //

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixmevan.suararingthonmebayilucu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        //
        // BroadcastReceiver
        //

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. An empty service counts as the same.
                boolean isSamePlaylist =
                    (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio473188_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The saved shuffle and repeat modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Written back right away, with the saved modes now applied.
                    savePlaylist();

                    if (isSamePlaylist) {
                        // isSamePlaylist is true only with a non-null audioService, so this call
                        // never meets a null service. It hands over the new object even if
                        // syncServicePlaylist already did.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The controls are redrawn after the swap, so they compare the service with
                    // the new playlist.
                    refreshPlaybackUi();
                    // blink the time while a track of this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist =
                    (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio473188_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Not saved here, because the expand request asked the manager to save after
                    // expanding.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must be a PlaylistStatus name; valueOf throws on an unknown one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the refresh animation. Load and save
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}

/*
 * Keeps an ordered list of AudioItems and a current index, which advance, previous and shuffle
 * move according to the repeat mode. A PlaylistExpander collects items from parallel string
 * arrays, and build copies them with its settings into a new list. A PlaylistLoader turns a list
 * into a JSON file in app storage and back again. The loader's save needs the list given to its
 * constructor, and readPlaylist needs a successful load first. The only state shared between lists
 * is the static Random that shuffle uses.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with a current index, shuffle and repeat modes and the asset folder its
 * relative urls are resolved against. Playlists are built by a {@link PlaylistExpander} and
 * saved and loaded as JSON by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /** MANUAL is a user's Next; END_OF_TRACK is the player moving on when a track ends. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Created once, lazily, by initialize and shared by every list's shuffle.
     */
    private static Random random;

    /** Identifies the list: the class name of the screen that owns it. */
    public String id;
    /** The list's path, which is also the asset folder of its items. */
    public String name;
    /**
     * The expander sets this to the same path as name; the loader saves and restores it under its
     * own key.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Build does not set it and the loader neither saves nor restores it, so a new or loaded list
     * starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String created;
    public String modified;
    public String version;
    public String category;
    public String artwork;
    public String genre;
    public String coverArt;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item, so getCurrentItem returns null until an index is set or advance
     * moves to 0.
     */
    private int currentIndex = -1;

    /** Sets up the random source shuffle uses. */
    public static synchronized void initialize() {
        // Synchronized, so two threads calling at the same moment still create only one Random.
        if (random == null) random = new Random();
    }

    /**
     * A list must be expanded by its manager when it holds a remote entry, a remote file or a
     * live stream; a list of assets only is built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Only the first min(length) pairs are checked, so extra entries in the longer array are
        // ignored and empty arrays return false.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            // valueOf needs the trimmed text to be an exact Type name or it throws
            // IllegalArgumentException. For example, {"ASSET", " ASSET "} returns false, while any
            // other type name returns true at once.
            if (AudioItem.Type.valueOf(types[i].trim()) != AudioItem.Type.ASSET) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** Returns null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check: any index is stored, and getItem then returns null when it lies
     * outside the list.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches through AudioItem's equals and returns the first equal entry, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches and always gives -1; with duplicate urls the first index
            // wins.
            if ((url != null) && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /**
     * Moves the current index on. At the end of a track ONE_TRACK stays on the track, and after
     * the last one ALL_TRACKS wraps to the first while OFF stays put and returns false. A manual
     * advance always moves, wrapping after the last track.
     *
     * @return false when there is no track to move to.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Only a valid current index is held. With no current track (-1), ONE_TRACK moves to the
        // first track like the other modes.
        if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) return true;
        // Example with 3 items at index 2: END_OF_TRACK with OFF returns false and stays on 2, and
        // with ALL_TRACKS it goes to 0. MANUAL goes to 0 in any mode. From -1 the next index is 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.OFF)) return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves the current index back, wrapping from the first track to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        // Example with 3 items: 0 or -1 goes to 2, and 2 goes to 1.
        currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
    }

    /** Reorders the items at random; the current item stays current. */
    public void shuffle() {
        initialize();
        // The current item is taken before the shuffle so its new position can be found
        // afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // indexOf matches by equals, so with equal duplicates the index lands on the first of
        // them. With no current item the index is left as it was.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** True when the other list is the same list (same id and name), whatever its contents. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && equal(id, other.id) && equal(name, other.name);
    }

    /** True when the other list is this one, or the same list with the same items in order. */
    public boolean isEqualTo(Playlist other) {
        return (other == this) || (isSamePlaylist(other) && isIdenticalTo(other));
    }

    /** True when both hold the same items, by url, in the same order. */
    public boolean isIdenticalTo(Playlist other) {
        if (other == this) return true;
        // Sizes are compared first, so the loop can index other.items without running past its
        // end.
        if ((other == null) || (other.size() != size())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls are equal, but a null and a non-null are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Builds a playlist from the four parallel track arrays: files (asset paths relative to the
     * folder, or urls), titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String path;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String created;
        public String modified;
        public String version;
        public String category;
        public String artwork;
        public String genre;
        public String coverArt;

        /**
         * Accumulates across addTracks calls: each call appends, and build copies them all.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        /**
         * Set by the first addTracks and never cleared, so isPending is false from then on.
         */
        private volatile boolean started;
        private volatile boolean cancelled;

        /**
         * Leaves ownerClassName and path null until the public fields are set.
         */
        public PlaylistExpander(Context context) {
        }

        /** The id and name of the list being expanded (its owner class name and its path). */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.path = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            started = true;
            running = true;
            try {
                // The files array sets the count. Titles or descriptions shorter than it give null
                // for the rest, so 3 files and 2 titles leave the third title null. trackTypes
                // must be at least as long, or the index throws ArrayIndexOutOfBoundsException.
                // Items added before a cancel are kept and still go into build.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : null,
                            (i < descriptions.length) ? descriptions[i] : null,
                            AudioItem.Type.valueOf(trackTypes[i].trim())));
                }
            } finally {
                // Runs even when valueOf throws on an unknown type name, so isRunning does not
                // stay true after a failure.
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // Each call makes a new list with its own copy of the items. The builder keeps its
            // items, so building twice gives two lists with the same entries, both with no current
            // index.
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.created = created;
            playlist.modified = modified;
            playlist.version = version;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.coverArt = coverArt;
            playlist.items.addAll(items);
            return playlist;
        }

        /** May be called from another thread; the track loop stops at the next entry. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created but not yet adding tracks. */
        public boolean isPending() {
            // A cancel before the first addTracks also ends the pending state.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist with its save time, modes and items as JSON in the app's files, and reads
     * it back in two steps: load reads the file and its save time, readPlaylist builds the list.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** The save time read by load, in epoch milliseconds. */
        public long timestamp;

        /**
         * Set only by the second constructor; save needs it, while load and readPlaylist use json
         * instead.
         */
        private Playlist playlist;
        /**
         * Set by load and read by readPlaylist. A load cancelled while reading returns before
         * touching it, and a failed parse clears it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return (state == LoadState.LOADING) || (state == LoadState.SAVING);
        }

        /**
         * Reads the file from the app's files and its save time. A missing file throws
         * FileNotFoundException; a file without a save time leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel returns before parsing and leaves the
                    // state CANCELLED; the finally still closes the stream.
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Malformed JSON also throws JSONException here. timestamp changes only once
                // "savedAt" has been read.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                json = null;
            }
            // Checked again so that a cancel during parsing is not overwritten by DONE or FAILED.
            if (!isCancelled()) state = (json != null) ? LoadState.DONE : LoadState.FAILED;
        }

        /** Builds the playlist read by load. Entries that cannot be read throw IOException. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) throw new IOException("No playlist has been loaded");
            try {
                Playlist result = new Playlist();
                // optString with a null fallback returns null for a missing key. Because save
                // leaves out keys whose value is null, null fields come back as null.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                // The modes are required: a missing key throws JSONException and an unknown name
                // throws IllegalArgumentException, and both are rethrown below as IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.created = json.optString("created", null);
                result.modified = json.optString("modified", null);
                result.version = json.optString("version", null);
                result.category = json.optString("category", null);
                result.artwork = json.optString("artwork", null);
                result.genre = json.optString("genre", null);
                result.coverArt = json.optString("coverArt", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Each entry needs url and type, while title and description are optional.
                    // Items keep the saved order, which is the shuffled order if the list was
                    // shuffled before saving.
                    result.items.add(new AudioItem(entry.getString("url"),
                            entry.optString("title", null), entry.optString("description", null),
                            AudioItem.Type.valueOf(entry.getString("type"))));
                }
                // The current index is not stored, so the result starts at -1.
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Needs the Playlist constructor: with the no-argument one, playlist is null and
            // reading its fields throws NullPointerException.
            state = LoadState.SAVING;
            String text;
            try {
                // The whole text is built before the file is opened, so a JSON failure leaves any
                // existing file untouched.
                JSONObject out = new JSONObject();
                // Read back by load into timestamp.
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                // Modes are stored by enum name, the form that readPlaylist's valueOf expects.
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("created", playlist.created);
                out.put("modified", playlist.modified);
                out.put("version", playlist.version);
                out.put("category", playlist.category);
                out.put("artwork", playlist.artwork);
                out.put("genre", playlist.genre);
                out.put("coverArt", playlist.coverArt);
                JSONArray array = new JSONArray();
                // Items are written in their current order; playerState and currentIndex are left
                // out.
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                out.put("items", array);
                text = out.toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
            // MODE_PRIVATE replaces any earlier file of this name with one that only this app can
            // read.
            OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(text.getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            // DONE is set only after the write and close have succeeded.
            state = LoadState.DONE;
        }
    }
}

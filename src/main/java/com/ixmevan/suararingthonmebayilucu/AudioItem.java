/*
 * Describes a playlist track and carries it between components as a Parcelable. An item's identity
 * is its url alone: isSameAs and areSame compare urls and treat a null url as matching nothing.
 * writeToParcel and CREATOR must keep the same field order, with the type sent by its enum name.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type tells an asset in the playlist's folder, a remote file and
 * a live stream apart.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The names are the codes of the AudioNNN_track_types arrays. */
    public enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * With a null url this item matches nothing, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item with no url, which matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a returns false here, and a null b is handled by isSameAs.
        return (a != null) && a.isSameAs(b);
    }

    /** True when both items have the same url. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (url != null) && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache; live streams cannot. */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /** An asset path means nothing outside the app, so only remote urls are shared. */
    public boolean hasShareableUrl() {
        // A null or empty url counts as not shareable.
        return !isAsset() && (url != null) && (url.length() > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, so it must be non-null here.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor reads url, title and description in the order they were written.
            // Type is passed as null and set only after the three later strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException if the name is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

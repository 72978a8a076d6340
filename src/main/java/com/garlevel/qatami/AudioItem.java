package com.garlevel.qatami;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset path when it has no scheme, else a file or web
 * address; its type says how it plays.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the screens' track_types arrays. */
    public enum TrackType {
        AUDIO, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads an array entry such as "audio"; anything unknown is a plain audio file. */
        public static TrackType fromName(final String name) {
            for (final TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(final AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && uri != null && uri.equals(other.uri);
    }

    private String scheme() {
        return uri == null ? null : Uri.parse(uri).getScheme();
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && scheme() == null;
    }

    /** A web address, worth appending to a shared text. */
    public boolean hasExternalLink() {
        final String scheme = scheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A remote file that the cache may fetch; live streams never end, so they are not. */
    public boolean isDownloadable() {
        return hasExternalLink() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}

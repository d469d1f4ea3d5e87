package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its source, named by the track-types array, tells where the audio
 * comes from: an asset under the playlist's folder, a file on the device, a file at a URL, a live
 * stream, or an M3U playlist at a URL that the expander turns into its tracks.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        ASSET, FILE, REMOTE, LIVE, PLAYLIST;

        public boolean isLive()
        {
            return this == LIVE;
        }

        static Source of(String type)
        {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String uri;
    public Source source;

    AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A stand-in that never matches a real track: its uri is empty. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** Only files at a URL can be downloaded into the cache. */
    public boolean isCacheable()
    {
        return source == Source.REMOTE;
    }

    public boolean isRemote()
    {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

/*
 * Describes one playable track and travels between components as a Parcelable. uri, title,
 * description and type are fixed at construction, while the tag fields can be set afterwards. The
 * constructor turns nulls into empty strings and FILE, so the uri predicates never need null
 * checks. Identity for isSameAs and areSame rests on uri, title and type only; description and
 * tags are ignored.
 */
package com.mivorio.dev528355.app507036;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's folder), a file path or
 * a URL.
 */
public class AudioItem implements Parcelable {
	public final String uri;
	public final String title;
	public final String description;
	public final PlayerType type;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";

	public AudioItem(String uri, String title, String description, PlayerType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : PlayerType.FILE;
	}

	/**
	 * The item that stands for "no track": it is the same as no real track.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", PlayerType.FILE);
	}

	/**
	 * An asset is named by a path without a scheme that is not absolute, e.g. "a.mp3".
	 */
	public boolean isAsset() {
		return uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
	}

	/**
	 * A track behind a URL other than file://, whose address is shown and shared with it.
	 */
	public boolean isRemote() {
		return uri.contains("://") && !uri.startsWith("file://");
	}

	/**
	 * A track that the cache service can download: one served over http or https.
	 */
	public boolean isCacheable() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/**
	 * Two items are the same track when uri, title and type agree.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same track, and a null and a non-null never do.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel exactly. type is written
		// as its enum name and restored with valueOf.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three reads fill uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					PlayerType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

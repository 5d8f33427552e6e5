/*
 * Parcelable record of one track. The constructor sets uri, title, description and type; album,
 * artist and year stay null until assigned. isDownloadable accepts only REMOTE_FILE items with an
 * http or https URI. isSame and areSame compare uri, title and type null-safely and ignore
 * description and tags. writeToParcel writes the fields in a fixed order that CREATOR reads back.
 */
package com.ralvezo.onedirectionmusic.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a file name under the playlist's folder in the app's
 * assets; any other uri is a URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * A single shared instance: every empty() call returns this same object, with an empty uri,
	 * title and description.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE_FILE && isShareableUrl();
	}

	public boolean isShareableUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * The same track: equal uri, title and type.
	 */
	public boolean isSame(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title) && trackType == other.trackType;
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		// Two nulls are the same because first == second; a null and a non-null item are not.
		return first == second || (first != null && first.isSame(second));
	}

	private static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type is written by name, so valueOf in CREATOR needs the same enum constant. Writes
		// and reads must keep the same order, or every later field shifts.
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls take uri,
			// title and description in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

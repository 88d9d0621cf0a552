/*
 * Describes a track by url, title, description and StreamType. isSameTrackAs compares exactly
 * these four fields, and the Parcelable code writes them in the order the creator reads them back.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, since it is saved in a Bundle and sent to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, one constant per type word of the track types array.
	 */
	public enum StreamType {
		/** A file name inside the playlist's asset folder. */
		ASSET,
		/** The URL of a remote audio file. */
		FILE,
		/** The URL of a live stream. */
		STREAM,
		/** The URL of an .m3u playlist, expanded into its tracks. */
		PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/**
		 * Maps a type word ("asset", "file", "stream", "playlist") to its constant.
		 */
		public static StreamType fromWord(final String word) {
			// Locale.US keeps the uppercase mapping fixed, so "file" becomes FILE even under a
			// locale such as Turkish where i uppercases differently. An unknown word makes valueOf
			// throw IllegalArgumentException.
			return StreamType.valueOf(word.toUpperCase(Locale.US));
		}
	}

	public final String url;
	public final String title;
	public final String description;
	public final StreamType stream;
	/**
	 * No track source of this app fills these in; the share texts leave them out when empty.
	 */
	public String artist;
	public String album;
	public String year;

	public AudioItem(final String url, final String title, final String description, final StreamType stream) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/**
	 * An item with no url, title or description; it is the same track as no real item.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamType.FILE);
	}

	public boolean isAsset() {
		return this.stream == StreamType.ASSET;
	}

	/**
	 * True for items fetched over the network, files and live streams; only the files may be
	 * downloaded.
	 */
	public boolean isRemote() {
		// PLAYLIST counts as remote too, since everything but ASSET does.
		return this.stream != StreamType.ASSET;
	}

	/**
	 * True for remote items, whose url is worth appending to a share text.
	 */
	public boolean hasUrl() {
		return isRemote();
	}

	/**
	 * Same url, title, description and type.
	 */
	public boolean isSameTrackAs(final AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items with null fields can still match.
		return other != null
			&& TextUtils.equals(this.url, other.url)
			&& TextUtils.equals(this.title, other.title)
			&& TextUtils.equals(this.description, other.description)
			&& this.stream == other.stream;
	}

	/**
	 * False when either item is null.
	 */
	public static boolean matches(final AudioItem first, final AudioItem second) {
		// A null first item returns false here, and a null second one returns false inside
		// isSameTrackAs.
		return first != null && first.isSameTrackAs(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.url);
		dest.writeString(this.title);
		dest.writeString(this.description);
		// The type travels by its name and comes back through valueOf. Artist, album and year are
		// not written, so an item read from a parcel has them null.
		dest.writeString(this.stream.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}

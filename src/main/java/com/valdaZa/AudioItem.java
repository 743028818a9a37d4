package com.valdaZa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because the screens keep it in their saved state and
 * pass it in intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names, lower case, are the values of the screens'
	 * track_types arrays ("m3u" and "pls" entries there are remote playlists, expanded into
	 * REMOTE tracks).
	 */
	public enum Type {
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String description;
	/** The asset name below the playlist's folder, or the full address of a remote track. */
	public String uri;
	public String subtitle = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** An item that is the same as no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.STREAM;
	}

	/** A remote file of finite length, which can be cached. */
	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	public boolean hasShareableUri() {
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(subtitle);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.subtitle = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

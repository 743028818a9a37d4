package com.valdaZa;

final class Audio596932$17
		implements TrackInfoCallback {
	final Audio596932 this$0;
	final AudioItem val$item;

	Audio596932$17(Audio596932 paramAudio,
			AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio596932.access$4500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// A null track info still opens the info dialog, with artist, album and year set to empty
		// strings rather than null.
		if (paramTrackInfo != null) {
			this.this$0.infoArtist = paramTrackInfo.artist;
			this.this$0.infoAlbum = paramTrackInfo.album;
			this.this$0.infoYear = paramTrackInfo.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio596932.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio596932.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}

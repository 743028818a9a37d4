package com.valdaZa;

final class Audio596932$18
		implements Runnable {
	final Audio596932 this$0;
	final AudioItem val$item;

	Audio596932$18(Audio596932 paramAudio,
			AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio596932.access$4500(this.this$0);
		Audio596932.access$4700(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio596932.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

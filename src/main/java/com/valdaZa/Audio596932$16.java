package com.valdaZa;

final class Audio596932$16
		implements MetadataFetchTask.ResultCallback {
	final Audio596932 this$0;
	final AudioItem val$item;

	Audio596932$16(Audio596932 paramAudio,
			AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onResult(LoadResult paramLoadResult) {
		Audio596932.access$2900(this.this$0, this.val$item,
				paramLoadResult);
	}

	@Override
	public final void onResponse(String paramString, int paramInt) {
		// The response text is kept only for codes -3 and -1. Other codes leave lastBadHtml as it
		// was.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.this$0.lastBadHtml = paramString;
		}
	}
}

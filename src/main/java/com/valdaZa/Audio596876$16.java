package com.valdaZa;

/**
 * Callback for one item's metadata fetch. A result opens the track-info dialog.
 */
final class Audio596876$16 implements MetadataFetchTask.ResultCallback {
	final Audio596876 owner;
	final AudioItem item;

	Audio596876$16(Audio596876 audio596876, AudioItem audioItem) {
		owner = audio596876;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		Audio596876.showTrackInfoDialog(owner, item, loadResult);
	}
	@Override
	public final void onError(String loadResult, int errorStatus) {
		// Only statuses -3 and -1 keep the returned text. Other errors leave lastFailedHtml
		// unchanged.
		if (errorStatus == -3 || errorStatus == -1) {
			owner.lastFailedHtml = loadResult;
		}
	}
}

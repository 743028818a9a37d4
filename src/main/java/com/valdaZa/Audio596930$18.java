package com.valdaZa;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio596930$18 implements Runnable {
	final Audio596930 owner;
	final AudioItem item;

	Audio596930$18(Audio596930 audio596930, AudioItem audioItem) {
		owner = audio596930;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dismiss progress overlay for acquiring track info.
		owner.removeDialog(3);

		Audio596930.clearTrackInfo(owner);
		// Here the refresh runs right after clearing, before the fields below are set.
		Audio596930.refreshTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		Audio596930.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

package com.valdaZa;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio596876$18 implements Runnable {
	final Audio596876 owner;
	final AudioItem item;

	Audio596876$18(Audio596876 audio596876, AudioItem audioItem) {
		owner = audio596876;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dismiss progress overlay for acquiring track info.
		owner.removeDialog(3);

		Audio596876.clearTrackInfo(owner);
		// Here the refresh runs right after clearing, before the fields below are set.
		Audio596876.refreshTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		Audio596876.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

package com.valdaZa;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2.
 */
final class Audio596930$17 implements TrackInfoCallback {
	final Audio596930 owner;
	final AudioItem item;

	Audio596930$17(Audio596930 audio596930, AudioItem audioItem) {
		owner = audio596930;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// Dismiss progress overlay for acquiring track info.
		owner.removeDialog(3);
		Audio596930.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings. The shoutcast field is
		// always empty here.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		// Fields are applied first, then the flag is set and the views refreshed. Dialog 2 is
		// shown last.
		Audio596930.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio596930.refreshTrackInfoViews(owner);
		owner.showDialog(2);
	}
}

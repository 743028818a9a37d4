package com.valdaZa;

/**
 * Fills the track info panel from the looked-up track and shows the track info dialog
 */
final class Audio596935$17 implements TrackInfoListener {

	final Audio596935 activity;
	final AudioItem item;

	Audio596935$17(Audio596935 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		activity.removeDialog(3);
		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;

		// With no track, empty strings keep an earlier track's details from showing.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
				
		activity.trackInfoDescription = item.description;
		
		activity.fillTrackInfoViews();

	 	// Ok to show 
		activity.showingTrackInfo = true;

		activity.showTrackInfoPanel();				
		
	 	activity.showDialog(2);
	}
}

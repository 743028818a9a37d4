package com.valdaZa;

/**
 * Shows the track info panel with only the item's own title and description
 */
final class Audio596935$18 implements Runnable {

	final Audio596935 activity;
	final AudioItem item;

	Audio596935$18(Audio596935 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	}

	@Override
	public final void run() {				
		activity.removeDialog(3);

		activity.resetTrackInfo();

		// The panel is shown before the fields are set; fillTrackInfoViews below pushes them into
		// the views.
		activity.showTrackInfoPanel();

		activity.trackInfoTitle = item.title;

		// No lookup result here, so only title and description come from the item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
				
		activity.trackInfoDescription = item.description;

		activity.fillTrackInfoViews();
			
	 	// Ok to show 
		activity.showingTrackInfo = true;

	 	activity.showDialog(2);
	}
}

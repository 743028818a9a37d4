package com.valdaZa;

final class Audio596935$16 implements ReviewsLoader.Listener {

	final Audio596935 activity;
	final AudioItem item;

	Audio596935$16(Audio596935 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	}

	@Override
	public final void onReviewsLoaded(Reviews reviews_new) {
	activity.showReviews(item, reviews_new);
	    }
    // Error
	@Override
	public final void onError(String msg, int code) {
	// Only codes -3 and -1 keep the message; other errors are ignored.
	if (code == -3 || code == -1) {
		activity.lastBadHtml = msg;
	}
	}
}

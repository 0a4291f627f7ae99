/*
 * Runs later to hand a picked media Uri to CardStyle: mode 0 goes to video processing and any
 * other mode goes to image processing.
 */
package app.raldaria.preview;

import android.net.Uri;

public final class CardStyleAction implements Runnable {
	public final MainActivity activity;
	public final Uri uri;
	public final int mode;

	public CardStyleAction(MainActivity activity, int mode, Uri uri) {
		this.mode = mode;
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: CardStyle.processPickedVideo(activity, uri); return;
			default: CardStyle.processPickedImage(activity, uri); return;
		}
	}
}

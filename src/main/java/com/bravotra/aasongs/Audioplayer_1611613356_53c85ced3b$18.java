package com.bravotra.aasongs;

final class Audioplayer_1611613356_53c85ced3b$18 implements Runnable {
	final Audioplayer_1611613356_53c85ced3b this$0;
	final AudioItem val$track;

	Audioplayer_1611613356_53c85ced3b$18(Audioplayer_1611613356_53c85ced3b activity, AudioItem track) {
		this$0 = activity;
		val$track = track;
	}

	@Override
	public final void run() {
		// Fills the same fields as the TrackInfoListener path but with empty metadata, keeping
		// only title and path.
		this$0.removeDialog(3);
		Audioplayer_1611613356_53c85ced3b.access$5300(this$0);
		Audioplayer_1611613356_53c85ced3b.access$5500(this$0);

		// Set track info
		this$0.trackTitle = val$track.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackPath = val$track.path;
		Audioplayer_1611613356_53c85ced3b.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}

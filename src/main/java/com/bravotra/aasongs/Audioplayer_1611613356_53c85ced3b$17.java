package com.bravotra.aasongs;

final class Audioplayer_1611613356_53c85ced3b$17 implements TrackInfoListener {
	final Audioplayer_1611613356_53c85ced3b this$0;
	final AudioItem val$track;

	Audioplayer_1611613356_53c85ced3b$17(Audioplayer_1611613356_53c85ced3b activity, AudioItem track) {
		this$0 = activity;
		val$track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1611613356_53c85ced3b.access$5300(this$0);
		// Set new track info
		this$0.trackTitle = val$track.title;
		// A null info leaves artist, album and year as empty strings, never null.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$track.path;
		Audioplayer_1611613356_53c85ced3b.access$5100(this$0);
		// Here the flag is set before access$5500 runs; in $18 it is set after.
		this$0.trackInfoLoaded = true;
		Audioplayer_1611613356_53c85ced3b.access$5500(this$0);
		this$0.showDialog(2);
	}
}

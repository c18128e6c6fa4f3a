package com.bravotra.aasongs;

final class Audioplayer_1611613356_53c85ced3b$16 implements Downloader.DownloadListener {
	final Audioplayer_1611613356_53c85ced3b this$0;
	final AudioItem val$track;

	Audioplayer_1611613356_53c85ced3b$16(Audioplayer_1611613356_53c85ced3b activity, AudioItem track) {
		this$0 = activity;
		val$track = track;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		Audioplayer_1611613356_53c85ced3b.access$3300(this$0, val$track, result);
	}

	@Override
	public final void onDownloadError(String fileName, int errorCode) {
		// Remember the file name for these error codes
		if (errorCode == -3 ||
			errorCode == -1) {
			this$0.lastFailedDownload = fileName;
		}
	}
}

package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

final class Audio472596$16
	implements MetadataDownloader.DownloadListener {
	final Audio472596 outer;
	final AudioItem item;

	Audio472596$16(final Audio472596 activity, final AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		Audio472596.access$3300(outer, item, metadata);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 keep the HTML on the activity; other codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = html;
		}
	}

}

package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Fills the track info fields from the lookup, using empty strings when the result is null, then
 * removes dialog 3 and shows dialog 2.
 */
final class Audio472596$17
		implements TrackInfoListener {
	final Audio472596 outer;
	final AudioItem item;

	Audio472596$17(final Audio472596 activity, final AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio472596.access$5300(outer);
		Audio472596 audioservice = outer;
		audioservice.trackInfoTitle = item.title;
		// A null result still opens the dialog, with title and description taken from the item.
		if (trackinfo != null) {
			audioservice = outer;
			audioservice.trackInfoArtist = trackinfo.artist;
			audioservice = outer;
			audioservice.trackInfoAlbum = trackinfo.album;
			audioservice = outer;
			audioservice.trackInfoYear = trackinfo.year;
		} else {
			audioservice = outer;
			audioservice.trackInfoArtist = "";
			audioservice = outer;
			audioservice.trackInfoAlbum = "";
			audioservice = outer;
			audioservice.trackInfoYear = "";
		}
		audioservice = outer;
		audioservice.trackInfoShoutcast = "";
		audioservice = outer;
		audioservice.trackInfoDescription = item.description;
		Audio472596.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio472596.access$5500(outer);
		outer.showDialog(2);
	}
}

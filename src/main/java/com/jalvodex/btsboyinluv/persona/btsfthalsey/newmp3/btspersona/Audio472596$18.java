package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Shows the same dialog as a null lookup result would, with only the item's title and description
 * filled in.
 */
final class Audio472596$18
	implements Runnable {
	final Audio472596 outer;
	final AudioItem item;

	Audio472596$18(final Audio472596 activity, final AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio472596.access$5300(outer);
		Audio472596.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio472596.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}

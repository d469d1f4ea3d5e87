package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Callback that is called once the metadata has been fetched.
 */
final class TrackInfoLoadedListener implements MetadataTask.Listener {
	
	// The current player
	private final Audio472589 audio;
	// The track to display info for
	private final AudioItem item;

	/**
	 * Constructor for the callback object.
	 * 
	 * @param	audio	The player showing the dialog.
	 * @param	item	The item to display a description for.
	 */
	TrackInfoLoadedListener(Audio472589 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.MetadataTask.Listener#onLoaded(com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.TrackMetadata)
	 */
	@Override
	public final void onLoaded(TrackMetadata info) {
		// Show information
		audio.removeDialog(Audio472589.METADATA_DLG_ID);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info shows blanks rather than the values from an earlier track.
		if (info != null) {
			// Pass the information to the display function
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank for tracks shown here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs only after every field is set; the dialog is shown last.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackDialog();
		audio.showDialog(Audio472589.INFO_DLG_ID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.MetadataTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String source, int errorCode) {
		// onLoaded follows with no info, which shows blanks.
	}
}

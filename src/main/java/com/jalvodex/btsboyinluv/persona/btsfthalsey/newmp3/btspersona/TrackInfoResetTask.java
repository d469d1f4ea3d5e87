package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Removes the loading dialog and shows the track info dialog with only the
 * title and description of the item.
 */
final class TrackInfoResetTask implements Runnable {

	private final Audio472589 audio;
	// The track to display
	private final AudioItem item;
	
	/**
	 * Constructor for the task.
	 * 
	 * @param	audio	The player showing the dialog.
	 * @param	item	The item to display a description for.
	 */
	TrackInfoResetTask(Audio472589 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Show information
		audio.removeDialog(Audio472589.METADATA_DLG_ID);
		audio.clearTrackInfo();
		audio.prepareTrackDialog();
		// Same values as TrackInfoLoadedListener with null info, but prepareTrackDialog runs here
		// before the fields are filled.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// Set before showDialog, like TrackInfoLoadedListener.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio472589.INFO_DLG_ID);
	}
}

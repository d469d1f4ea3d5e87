package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Receives the result of loading the track metadata and passes it on to the
 * player, remembering the source of certain errors.
 */
final class TrackDialogListener implements MetadataTask.Listener {
	// Current player
	private final Audio472589 audio;
	// The track to display
	private final AudioItem item;

	/**
	 * TrackDialogListener constructor.
	 */
	TrackDialogListener(Audio472589 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.MetadataTask.Listener#onLoaded(com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.TrackMetadata)
	 */
	@Override
	public final void onLoaded(TrackMetadata result) {
		// The item is the one captured at construction, not the one playing now.
		audio.showTrackInfo(item, result);
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.MetadataTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String source, int errorCode) {
		// Only error codes -3 and -1 keep the source.
		switch (errorCode) {
		case -3:
		case -1:
			// Other codes leave lastBadHtml untouched, so it keeps the source from an earlier -3
			// or -1 error.
			audio.lastBadHtml = source;
			break;
		default:
			break;
		}
	}
}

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
		// Only ERROR_PARSE and ERROR_IO keep the source.
		switch (errorCode) {
		case MetadataTask.ERROR_PARSE:
		case MetadataTask.ERROR_IO:
			// Other codes leave lastBadHtml untouched, so it keeps the source from an earlier
			// ERROR_PARSE or ERROR_IO.
			audio.lastBadHtml = source;
			break;
		default:
			break;
		}
	}
}

package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorTask
        implements Runnable {

    private final Audio472589 audio;

    TrackInfoErrorTask(Audio472589 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The loading dialog is removed first.
        audio.removeDialog(Audio472589.METADATA_DLG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

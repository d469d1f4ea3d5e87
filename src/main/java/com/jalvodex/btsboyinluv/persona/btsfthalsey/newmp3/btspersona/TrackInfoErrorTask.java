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
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; the loading dialog is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

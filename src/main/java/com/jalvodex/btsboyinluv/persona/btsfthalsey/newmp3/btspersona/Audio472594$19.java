package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.widget.Toast;

final class Audio472594$19 implements Runnable {
    final Audio472594 activity;

    Audio472594$19(Audio472594 audio472594) {
        this.activity = audio472594;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed, and a toast appears instead of the info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

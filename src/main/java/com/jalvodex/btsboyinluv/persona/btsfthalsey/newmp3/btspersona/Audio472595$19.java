package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.widget.Toast;

/**
 * On failure, dismisses dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio472595$19 implements Runnable {
    final Audio472595 outer;

    Audio472595$19(Audio472595 outerinstance) {
            this.outer = outerinstance;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);

            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.widget.Toast;

final class Audio472587$19 implements Runnable {
    final Audio472587 this$0;

    Audio472587$19(Audio472587 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

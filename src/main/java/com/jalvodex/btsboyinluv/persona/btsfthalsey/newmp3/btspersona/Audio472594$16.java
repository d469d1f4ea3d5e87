package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

final class Audio472594$16 implements MetadataTask.Listener {
    final Audio472594 activity;
    final AudioItem item;

    Audio472594$16(Audio472594 audio472594, AudioItem audioItem) {
        this.activity = audio472594;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String string, int errorCause) {
        // Only causes -3 and -1 record the string in lastBadHtml. Other causes are ignored.
        if(errorCause == -3 || errorCause == -1) {
            this.activity.lastBadHtml = string;
        }
    }
}

package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Shows the track info once metadata loads. On failure it keeps the raw metadata only for errors
 * -3 and -1.
 */
final class Audio472595$16 implements MetadataTask.Listener {
    final Audio472595 outer;
    final AudioItem item;

    Audio472595$16(Audio472595 outerinstance, AudioItem item) {
            this.outer = outerinstance;
            this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
            outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String rawMetadata, int playerError) {
            // Any other error code is dropped without a trace.
            if (playerError == -3 || playerError == -1) {
                    outer.lastBadHtml = rawMetadata;
            }
    }
}

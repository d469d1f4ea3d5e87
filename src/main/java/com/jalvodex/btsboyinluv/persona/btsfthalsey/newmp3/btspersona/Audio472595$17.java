package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Fills the track info fields from trackInfo, or blanks them when it is null, then shows dialog 2
 * in place of dialog 3.
 */
final class Audio472595$17 implements TrackInfoListener {
    final Audio472595 outer;
    final AudioItem item;

    Audio472595$17(Audio472595 outerinstance, AudioItem item) {
            this.outer = outerinstance;
            this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.unregisterTrackInfoListener();
            outer.trackInfoTitle = item.title;

            // A null trackInfo gives empty strings rather than nulls, so later string building
            // does not need null checks.
            if (trackInfo != null) {
                    outer.trackInfoArtist = trackInfo.artist;
                    outer.trackInfoAlbum = trackInfo.album;
                    outer.trackInfoYear = trackInfo.year;
            } else {
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
            }

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            // Must run after every field is assigned, because it reads them to build the text.
            outer.gatherTrackInfoSb();

            outer.showingTrackInfo = true;
            outer.unfreezeScreenOrientation();
            outer.showDialog(2);
    }
}

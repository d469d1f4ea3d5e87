package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * The same path as the track info listener with no track data available: only the title and
 * description come from the item.
 */
final class Audio472595$18 implements Runnable {
    final Audio472595 outer;
    final AudioItem item;

    Audio472595$18(Audio472595 outerinstance, AudioItem item) {
            this.outer = outerinstance;
            this.item = item;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);
            outer.unregisterTrackInfoListener();
            outer.unfreezeScreenOrientation();
            outer.trackInfoTitle = item.title;

            // These fields are cleared so that values left from an earlier item are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.gatherTrackInfoSb();

            outer.showingTrackInfo = true;

            outer.showDialog(2);
    }
}

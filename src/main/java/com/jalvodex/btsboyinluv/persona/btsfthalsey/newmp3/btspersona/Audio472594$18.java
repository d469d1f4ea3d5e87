package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

final class Audio472594$18 implements Runnable {
    final Audio472594 activity;
    final AudioItem item;

    Audio472594$18(Audio472594 audio472594, AudioItem audioItem) {
        this.activity = audio472594;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This path has no track info. It follows the same order as the listener path, with every
        // info field except title and description left empty.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.cleanupGetTrackInfoHandler();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackInfoDescriptionTags();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

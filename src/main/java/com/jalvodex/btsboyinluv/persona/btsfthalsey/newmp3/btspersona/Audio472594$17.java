package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

final class Audio472594$17 implements TrackInfoListener {
    final Audio472594 activity;
    final AudioItem item;

    Audio472594$17(Audio472594 audio472594, AudioItem audioItem) {
        this.activity = audio472594;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // This must run after trackInfoDescription is assigned.
        this.activity.setTrackInfoDescriptionTags();
        this.activity.showingTrackInfo = true;
        this.activity.cleanupGetTrackInfoHandler();
        this.activity.showDialog(2);
    }
}

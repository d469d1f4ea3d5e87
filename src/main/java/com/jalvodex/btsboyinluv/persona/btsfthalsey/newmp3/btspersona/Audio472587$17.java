package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

final class Audio472587$17 implements Callback {
   final Audio472587 this$0;
   final AudioItem val$item;

   Audio472587$17(Audio472587 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * With no retrieved info, artist, album and year are blanked rather than kept from the previous
    * track. populateTrackInfo must run after all fields are set and before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfoRetrieved(TrackInfo retrievedTrackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.stopTrackInfoSpinnerTimer();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(retrievedTrackInfo != null) {
         this.this$0.trackInfoArtist = retrievedTrackInfo.artist;
         this.this$0.trackInfoAlbum = retrievedTrackInfo.album;
         this.this$0.trackInfoYear = retrievedTrackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.populateTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.dismissDialogs();
      this.this$0.showDialog(2);
   }
}

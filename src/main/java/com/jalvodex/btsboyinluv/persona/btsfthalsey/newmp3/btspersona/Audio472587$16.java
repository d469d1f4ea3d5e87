package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

final class Audio472587$16 implements MetadataTask.Listener {
   final Audio472587 this$0;
   final AudioItem val$item;

   Audio472587$16(Audio472587 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      this.this$0.trackInfoLoadedFromService(this.val$item, result);
   }

   @Override
   public final void onFailed(String proxiedURL, int failureReason) {
      // Only for failure codes -3 and -1 is the proxied URL kept in lastUrl. Any other code leaves
      // it unchanged.
      switch (failureReason) {
         case -3:
         case -1:
            this.this$0.lastUrl = proxiedURL;
         default:
      }
   }
}

package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.os.AsyncTask;

/**
 * A running track-info lookup, as the screens hold it: all they do with it is cancel it.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
}

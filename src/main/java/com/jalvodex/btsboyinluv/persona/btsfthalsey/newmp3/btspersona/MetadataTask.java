package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * A track-info lookup that reports to a listener on the main thread. A failed lookup first
 * reports its source and an error code, then, like every lookup that was not cancelled, ends with
 * onLoaded, given null when nothing was found.
 */
public abstract class MetadataTask<P> extends InfoLoadTask<P>
{
    /** The lookup could not read its source. */
    public static final int ERROR_IO = -1;
    /** The source was read but made no sense. */
    public static final int ERROR_PARSE = -3;

    public interface Listener
    {
        void onLoaded(TrackMetadata result);

        void onError(String source, int errorCode);
    }

    private final Listener listener;
    private String failedSource;
    private int errorCode;

    protected MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    protected void setError(String source, int code)
    {
        failedSource = source;
        errorCode = code;
    }

    @Override
    protected void onPostExecute(TrackMetadata result)
    {
        if (failedSource != null)
        {
            listener.onError(failedSource, errorCode);
        }
        listener.onLoaded(result);
    }
}

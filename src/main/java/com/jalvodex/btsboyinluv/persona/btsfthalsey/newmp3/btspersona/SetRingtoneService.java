/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its
 * playlist folder and the sound type from extras, then copies the track's bytes into the public
 * external folder for that type. It inserts that file into the media store flagged as that type
 * and makes the new entry the system default for it. An IOException, a RuntimeException or a null
 * insert result leaves the answer as ERROR; otherwise it is RINGTONE_SET. The answer goes out as a
 * local broadcast whose action is PREFIX plus that name.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it into the public
 * folder for that kind of sound, adds it to the media store as that kind, and sets it as the
 * default. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and both answer actions start with this, so senders and receivers must use
     * the full prefixed strings.
     */
    private static final String PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. Any other type besides alarm or notification also lands
        // in the Ringtones folder, but only TYPE_RINGTONE sets IS_RINGTONE below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure answer and is replaced only after the insert returns a uri.
        String result = PREFIX + "ERROR";
        try
        {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // output stream throws and the answer is ERROR.
            target.getParentFile().mkdirs();
            // Both streams are closed before the media store insert, so the entry points at a
            // fully written file.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                }
            }
            // Guessed from the file's extension; when nothing matches, the null result falls back
            // to audio/mpeg below.
            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The content uri is chosen from the file's path; a null result skips setting the
            // default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        Intent answer = new Intent(result);
        // Filter matching needs every category of the intent to be in the filter, so a receiver's
        // filter must list CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Assets are relative to the playlist folder when one is set. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With folder "Audio472586" and uri "morning.wav", the asset read is
            // "Audio472586/morning.wav"; a null or empty folder uses the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote())
        {
            return new URL(item.uri).openStream();
        }
        // Neither asset nor remote, so the uri is read as a local file path.
        return new FileInputStream(item.uri);
    }
}

package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a cache map to a file of the app's private files (through a temporary file) and replies
 * with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_SAVED = "com.galrimex.lagu.pop.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.galrimex.lagu.pop.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        Intent reply = new Intent(BROADCAST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        try
        {
            writeText(this, fileName, map.toJson().toString());
        } catch (IOException | JSONException e)
        {
            reply.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(reply);
    }

    /** Writes UTF-8 text to a file of the app's private files, through a temporary file renamed at the end. */
    static void writeText(Context context, String fileName, String text) throws IOException
    {
        OutputStream out = context.openFileOutput(fileName + ".tmp", MODE_PRIVATE);
        try
        {
            out.write(text.getBytes("UTF-8"));
        } finally
        {
            out.close();
        }
        if (!context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName)))
            throw new IOException("Cannot rename " + fileName + ".tmp");
    }
}

package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file of the app's private files and replies with LOADED (the map) or ERROR. A
 * file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_LOADED = "com.galrimex.lagu.pop.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.galrimex.lagu.pop.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent reply = new Intent(BROADCAST_LOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        try
        {
            AudioCacheMap map;
            try
            {
                map = AudioCacheMap.fromJson(new JSONObject(readText(this, fileName)));
            } catch (FileNotFoundException e)
            {
                map = new AudioCacheMap();
            }
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        } catch (IOException | JSONException e)
        {
            reply.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(reply);
    }

    /** The whole of a file of the app's private files, as UTF-8 text. */
    static String readText(Context context, String fileName) throws IOException
    {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        } finally
        {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}

package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.Intent;

/** Temporary declaration (signature only) until the real class joins from another branch. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

package com.galrimex.lagu.pop;

import android.app.IntentService;
import android.content.Intent;

/** Temporary declaration (signature only) until the real class joins from another branch. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

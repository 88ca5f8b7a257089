package com.galrimex.lagu.pop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Temporary declaration (signature only) until the real class joins from another branch. */
public class FileDownloader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

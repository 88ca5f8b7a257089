package com.galrimex.lagu.pop;

import android.content.res.AssetFileDescriptor;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    AssetInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}

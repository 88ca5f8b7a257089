/*
 * Reads a bundled asset's tags off the main thread with MediaMetadataRetriever and hands the
 * TrackInfo, or null if reading fails, to the callback in onPostExecute.
 */
package com.galrimex.lagu.pop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can cover only part of a
            // larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            // Both are freed whatever the outcome, and the descriptor is closed here, so the
            // caller must not use it after execute.
            try {
                retriever.release();
                afd.close();
            } catch (final IOException ignored) {
            }
        }
    }

    @Override protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

package com.galrimex.lagu.pop;

/**
 * Callback for an HTML track lookup; a result goes to the owner's track-info display, and only
 * error codes -3 and -1 keep the URL whose status page failed.
 */
final class Audio274949$16 implements HtmlFetchTask.Callback {
    final Audio274949 owner;
    final AudioItem item;

    Audio274949$16(Audio274949 paramAudio274949, AudioItem paramAudioItem) {
        owner = paramAudio274949;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult paramTrackResult) {
        owner.showTrackInfo(item, paramTrackResult);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Codes -3 and -1 store the URL in lastBadHtml; every other code is dropped without
        // any user feedback.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = errorMsg;
                break;
            default:
                break;
        }
    }
}

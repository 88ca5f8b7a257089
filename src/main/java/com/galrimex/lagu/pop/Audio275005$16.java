package com.galrimex.lagu.pop;

final class Audio275005$16 implements HtmlFetchTask.Callback {
	final Audio275005 outer;
	final AudioItem item;

	
	Audio275005$16(Audio275005 paramAudio275005, AudioItem paramAudioItem)
	{
		this.outer = paramAudio275005;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult) {
		this.outer.showTrackInfoDialog(item, paramTrackResult);
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 keep the URL in lastFailedHtml; every other code is ignored
		// and leaves the previous value in place.
		switch(paramInt) {
		default:
			break;
		case -3:
		case -1:
			this.outer.lastFailedHtml = paramString;
			break;
		}
	}
}

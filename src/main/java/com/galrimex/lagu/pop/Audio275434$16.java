package com.galrimex.lagu.pop;

final class Audio275434$16 implements HtmlFetchTask.Callback {
	final Audio275434 outer;
	final AudioItem item;
	
	Audio275434$16(Audio275434 paramAudio275434, AudioItem paramAudioItem) {
		this.outer = paramAudio275434;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onResult(TrackResult paramTrackResult) {
		this.outer.showTrackInfo(this.item, paramTrackResult);
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 keep the URL whose status page failed in lastBadHtml; every other code is ignored
		// and leaves the previous value in place.
		switch(paramInt) {
		default:
			break;
		case -3:
		case -1:
			this.outer.lastBadHtml = paramString;
			break;
		}
	}
}

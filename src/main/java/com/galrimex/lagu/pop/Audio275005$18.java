package com.galrimex.lagu.pop;

final class Audio275005$18 implements Runnable {
	final Audio275005 outer;
	final AudioItem item;
	Audio275005$18(Audio275005 paramAudio275005, AudioItem paramAudioItem) {
		this.outer = paramAudio275005;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// This fallback fills dialog 2 with only the item's title and description, so the dialog opens
		// even when no track details are available.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrack = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
	
}

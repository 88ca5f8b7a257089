package com.galrimex.lagu.pop;

final class Audio275434$18 implements Runnable {
	final Audio275434 outer;
	final AudioItem item;
	Audio275434$18(Audio275434 paramAudio275434, AudioItem paramAudioItem) {
		this.outer = paramAudio275434;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// This fallback fills dialog 2 with only the item's title and description, so the dialog opens
		// even when no track details are available.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null; this.outer.gettingTrackInfo = null;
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

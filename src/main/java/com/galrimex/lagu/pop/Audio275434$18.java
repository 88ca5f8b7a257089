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
		// This fallback fills dialog 2 with only the item's title and url, so the dialog opens
		// even when no track details are available.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.hideRefreshAction();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		this.outer.refreshTrackInfoViews();
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
	
}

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
		// This fallback fills dialog 2 with only the item's title and url, so the dialog opens
		// even when no track details are available.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.hideRefreshMenuItem();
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

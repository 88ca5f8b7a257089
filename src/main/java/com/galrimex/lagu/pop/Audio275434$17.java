package com.galrimex.lagu.pop;

final class Audio275434$17 implements TrackInfoCallback {
	final Audio275434 outer;
	final AudioItem item;
	Audio275434$17(Audio275434 paramAudio275434, AudioItem paramAudioItem) {
		this.outer = paramAudio275434;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 2 shows the track info. Its fields are filled and refreshed before it is shown. A
		// null TrackInfo still opens it, with artist, album and year blank.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.infoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoYear = paramTrackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		this.outer.refreshTrackInfoViews();
		this.outer.trackInfoReady = true;
		this.outer.hideRefreshAction();
		this.outer.showDialog(2);
	}
	
}

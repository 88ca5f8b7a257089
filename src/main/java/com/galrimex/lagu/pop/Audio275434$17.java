/*
 * Handles a finished track lookup for one item: closes dialog 3, clears trackInfoTask and
 * gettingTrackInfo on the outer activity, fills its track-info fields and opens dialog 2.
 */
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
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null; this.outer.gettingTrackInfo = null;
		this.outer.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
	
}

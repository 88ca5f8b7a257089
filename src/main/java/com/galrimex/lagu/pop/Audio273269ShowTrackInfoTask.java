/*
 * Closes dialog 3 and clears the owner's pending track task and item, then shows track info taken
 * from the AudioItem alone. Artist, album, year and shoutcast are set empty, and scrolling is
 * reset before dialog 2 opens.
 */
package com.galrimex.lagu.pop;

final class Audio273269ShowTrackInfoTask implements Runnable
{
	final Audio273269 owner;
	final AudioItem item;

	// ctor
	Audio273269ShowTrackInfoTask(Audio273269 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// Interface impl
	public final void run()
	{
		owner.removeDialog(3);

		owner.trackInfoTask = null; owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}

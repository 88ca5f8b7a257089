/*
 * Handles the result of a track-info lookup. It closes dialog 3, clears the owner's pending task
 * and item, and takes the title and description from the stored AudioItem. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null. It then resets scrolling and
 * opens dialog 2.
 */
package com.galrimex.lagu.pop;

final class Audio273269TrackInfoCallback implements TrackInfoCallback
{
	final Audio273269 owner;
	final AudioItem item;

	// ctor
	Audio273269TrackInfoCallback(Audio273269 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);

		owner.trackInfoTask = null; owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;

		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}

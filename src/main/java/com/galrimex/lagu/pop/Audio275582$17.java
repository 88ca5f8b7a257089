/*
 * Fills the player's track-info fields from fetched tags for one captured item, then shows dialog
 * 2.
 */
package com.galrimex.lagu.pop;

final class Audio275582$17
		implements TrackInfoCallback
{
	final Audio275582 myPlayer;
	final AudioItem mItem;
	
	Audio275582$17(Audio275582 player, final AudioItem item)
	{
		myPlayer = player;
		mItem = item;
	}
	
	@Override
    public void onTrackInfo(TrackInfo mid3Tags)
	{
		myPlayer.removeDialog(3);
        myPlayer.trackInfoTask = null; myPlayer.pendingTrackItem = null;
        // The title and description always come from the item itself; only artist, album and year
        // depend on the tags.
        myPlayer.trackInfoTitle = mItem.title;
        if (mid3Tags != null)
        {
	        myPlayer.trackInfoArtist = mid3Tags.artist;
	        myPlayer.trackInfoAlbum = mid3Tags.album;
	        myPlayer.trackInfoYear = mid3Tags.year;
        }
        else
        {
	        // A null tag set leaves artist, album and year as empty strings rather than null.
	        myPlayer.trackInfoArtist = "";
	        myPlayer.trackInfoAlbum = "";
	        myPlayer.trackInfoYear = "";
        }
        myPlayer.trackInfoShoutcast = "";
        myPlayer.trackInfoDescription = mItem.description;
        myPlayer.scrollY = 0;
        myPlayer.showingTrackInfo = true;
	    myPlayer.showDialog(2);
	}
}

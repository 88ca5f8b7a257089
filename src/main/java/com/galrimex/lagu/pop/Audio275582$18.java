/*
 * Runnable that shows dialog 2 with only the captured item's own title and description, leaving
 * every tag field empty.
 */
package com.galrimex.lagu.pop;

final class Audio275582$18
		implements Runnable
{
	final Audio275582 myPlayer;
	final AudioItem mItem;
	
	Audio275582$18(Audio275582 player, final AudioItem item)
	{
		myPlayer = player;
		mItem = item;
	}
	
	@Override
    public void run()
	{
        // Clears dialog 3, trackInfoTask and pendingTrackItem the same way the tag-based callback
        // does before filling fields.
        myPlayer.removeDialog(3);
        myPlayer.trackInfoTask = null; myPlayer.pendingTrackItem = null;
        
        // provide the best info we currently have
        myPlayer.trackInfoTitle = mItem.title;
        myPlayer.trackInfoArtist = "";
        myPlayer.trackInfoAlbum = "";
        myPlayer.trackInfoYear = "";
        myPlayer.trackInfoShoutcast = "";
        myPlayer.trackInfoDescription = mItem.description;
        myPlayer.scrollY = 0;
        myPlayer.showingTrackInfo = true;
	    myPlayer.showDialog(2);
	}
}

/*
 * Relays an HTML fetch outcome for one captured item back to the player.
 */
package com.galrimex.lagu.pop;

final class Audio275582$16
		implements HtmlFetchTask.Callback
{
	final Audio275582 myPlayer;
	final AudioItem mItem;
	
	Audio275582$16(Audio275582 player, final AudioItem item)
	{
		myPlayer = player;
		mItem = item;
	}
	
	@Override
    public void onResult(TrackResult trackResult)
	{
		myPlayer.showTrackInfo(mItem, trackResult);
	}

	@Override
    public void onError(String url, int status)
	{
		switch (status)
		{
		// Statuses -3 and -1 both store the failing URL in lastBadHtml; any other status is
		// ignored.
		case -3:
			// Fall through...
		case -1:
			myPlayer.lastBadHtml = url;
		default:
			break;
		}
	}
}

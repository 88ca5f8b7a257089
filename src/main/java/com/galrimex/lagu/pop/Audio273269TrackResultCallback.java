/*
 * Sends a parsed TrackResult to the owner's showTrackInfo together with the stored item. On an
 * error, only statuses -3 and -1 keep the returned html in lastTrackInfoHtml.
 */
package com.galrimex.lagu.pop;

final class Audio273269TrackResultCallback implements HtmlFetchTask.Callback
{
	final Audio273269 owner;
	final AudioItem item;

	Audio273269TrackResultCallback(Audio273269 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status)
	{
		switch (status)
		{
		case -3:
		case -1:
			owner.lastTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}
}

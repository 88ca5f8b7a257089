package com.galrimex.lagu.pop;

final class Audio272471TrackResultCallback implements HtmlFetchTask.Callback
{
	final Audio272471 owner;
	final AudioItem item;

	Audio272471TrackResultCallback(Audio272471 owner, AudioItem item)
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
		// Statuses -3 and -1 keep the stream URL on the owner, and every other status leaves the
		// field as it was.
		switch (status)
		{
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		default:
			break;
		}
	}
}

package com.galrimex.lagu.pop;

// Referenced classes of package com.galrimex.lagu.pop:
//            HtmlFetchTask, Audio274950, TrackResult, AudioItem

final class Audio274950$16 implements HtmlFetchTask.Callback
{

    @Override
    public final void onResult(TrackResult trackresult)
    {
        // The result is delivered together with the item captured when this callback was created.
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the URL whose status page failed. All other codes are ignored.
        switch (i)
        {
        case -3:
        case -1:
            audio.lastBad7Html = s;
            break;
        default:
            break;
        }
    }

    final Audio274950 audio;
    final AudioItem item;

    Audio274950$16(Audio274950 audio274950, AudioItem audioitem)
    {
        audio = audio274950;
        item = audioitem;
    }
}

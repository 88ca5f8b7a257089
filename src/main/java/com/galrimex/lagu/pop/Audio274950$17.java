package com.galrimex.lagu.pop;

// Referenced classes of package com.galrimex.lagu.pop:
//            TrackInfoCallback, Audio274950, TrackInfo, AudioItem

final class Audio274950$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen at a
        // time.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll is reset before the dialog opens, so it starts from the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio274950 audio;
    final AudioItem item;

    Audio274950$17(Audio274950 audio274950, AudioItem audioitem)
    {
        audio = audio274950;
        item = audioitem;
    }
}

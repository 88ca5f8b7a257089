/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and the
 * shoutcast field blank, after removing dialog 3, then shows dialog 2.
 */
package com.galrimex.lagu.pop;

// Referenced classes of package com.galrimex.lagu.pop:
//            Audio274950, AudioItem

final class Audio274950$18 implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Clearing the task and pending item marks the lookup as finished before the dialog opens.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio274950 audio;
    final AudioItem item;

    Audio274950$18(Audio274950 audio274950, AudioItem audioitem)
    {
        audio = audio274950;
        item = audioitem;
    }
}

/*
 * Removes dialog 3 of the given Audio274950 and shows a toast saying track info could not be
 * fetched.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

// Referenced classes of package com.galrimex.lagu.pop:
//            Audio274950

final class Audio274950$19 implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio274950 audio;

    Audio274950$19(Audio274950 audio274950)
    {
        audio = audio274950;
    }
}

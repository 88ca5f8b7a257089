/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.galrimex.lagu.pop;

import android.widget.Toast;

final class Audio275582$19
		implements Runnable
{
	final Audio275582 myPlayer;
	
	Audio275582$19(Audio275582 player)
	{
		myPlayer = player;
	}
	
	@Override
    public void run()
	{
		myPlayer.removeDialog(3);
	    Toast.makeText(myPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

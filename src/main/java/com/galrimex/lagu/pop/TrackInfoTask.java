package com.galrimex.lagu.pop;

import android.os.AsyncTask;

/**
 * A running track-info lookup; the screens keep it to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.galrimex.lagu.pop;

import android.os.AsyncTask;

/** Temporary declaration (signature only) until the real class joins from another branch. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

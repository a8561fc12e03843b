package com.ixmevan.suararingthonmebayilucu;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups (MetadataFetchTask, AssetInfoTask and FileInfoTask),
 * so a screen can keep whichever one is running and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

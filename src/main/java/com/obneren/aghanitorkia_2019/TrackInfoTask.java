package com.obneren.aghanitorkia_2019;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (stream status, asset tags, file tags). The screens
 * keep the running task in one field and only cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

package com.lanrera.murottal30juz;

import android.os.AsyncTask;
import android.util.Log;

/**
 * The common type of the track-info tasks, which the screens keep while one is pending and cancel.
 * A task reads its result from its one parameter on a worker thread, then tells its listener.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	private final MetadataTaskListener<Result> listener;

	MetadataTask(MetadataTaskListener<Result> listener)
	{
		this.listener = listener;
	}

	/** Reads the result, on the worker thread; an exception makes the task fail. */
	abstract Result read(Params param) throws Exception;

	@Override
	@SuppressWarnings("unchecked")
	protected final Result doInBackground(Params... params)
	{
		try
		{
			return read(params[0]);
		}
		catch (Exception e)
		{
			Log.w("MetadataTask", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if (result != null)
			listener.onMetadataLoaded(result);
		else
			listener.onMetadataFailed();
	}

	@Override
	protected void onCancelled()
	{
		listener.onMetadataCancelled();
	}
}

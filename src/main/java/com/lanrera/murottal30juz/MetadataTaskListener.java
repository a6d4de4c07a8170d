package com.lanrera.murottal30juz;

/**
 * Hears how a MetadataTask ends, on the main thread. Each screen implements it in its own
 * helpers: one that takes a stream's StreamMetadata (MetadataFetchTask) and one that takes a
 * track's tags as an AudioItem (AssetInfoTask and RemoteInfoTask).
 */
public interface MetadataTaskListener<Result>
{
	/** The task read its result. */
	void onMetadataLoaded(Result result);

	/** The task could not read a result: the server or file could not be reached or read. */
	void onMetadataFailed();

	/** The task was cancelled before it ended. */
	void onMetadataCancelled();
}

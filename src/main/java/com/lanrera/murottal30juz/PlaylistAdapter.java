package com.lanrera.murottal30juz;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist's tracks in a list screen, one row each from the row layout the screen names.
 * A row's "overlay" shows the track's title and date, its cache status from the audio cache
 * (with a progress bar while it downloads) and its saved position, and the playlist's current
 * track has a bold title.
 */
public class PlaylistAdapter extends BaseAdapter
{
	private final Context context;
	private final int rowLayoutId;
	private Playlist playlist;
	private PlaylistListener playlistListener;

	public PlaylistAdapter(Context context, Playlist playlist, PlaylistListener playlistListener, int rowLayoutId)
	{
		this.context = context;
		this.playlist = playlist;
		this.playlistListener = playlistListener;
		this.rowLayoutId = rowLayoutId;
	}

	/** Shows another playlist, or the same one changed, in the same list. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The audio cache the rows read; null while the screen is stopped. */
	public void setPlaylistListener(PlaylistListener playlistListener)
	{
		this.playlistListener = playlistListener;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	/** The AudioItem of the row. */
	@Override
	public Object getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		AudioItem item = playlist.getItem(position);

		TextView title = (TextView) row.findViewById(R.id.title_text);
		title.setText(item.getTitle());
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

		Date date = DateParser.parse(item.getDate());
		((TextView) row.findViewById(R.id.date_text)).setText(date == null ? ""
				: DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

		CacheStatus status = CacheStatus.NONE;
		int progress = 0;
		if (playlistListener != null)
		{
			status = playlistListener.getStatus(item.getUri());
			progress = playlistListener.getProgress(item.getUri());
		}
		boolean downloading = status == CacheStatus.DOWNLOADING;
		// STOPPED and READY are left out, as on the episode screens: they answer no gesture.
		String text = status == CacheStatus.STOPPED || status == CacheStatus.READY ? "" : status.getLabel(context);
		// The progress of a track that is not downloading is its saved playback position, in ms.
		if (!downloading && progress > 0)
			text = (text + " " + TimeFormatter.formatMillis(progress)).trim();
		((TextView) row.findViewById(R.id.status_text)).setText(text);
		row.findViewById(R.id.download_progress).setVisibility(downloading ? View.VISIBLE : View.GONE);
		return row;
	}
}

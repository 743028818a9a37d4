package com.valdaZa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description. The current row is
 * activated and the playing row shows its indicator. A tap goes to the OnItemClickListener; a long
 * press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		/**
		 * @param position The row tapped; RecyclerView.NO_POSITION while the list changes.
		 */
		void onTrackSelected(int position);
	}

	public interface OnItemContextListener
	{
		/**
		 * Adds the screen's items to a row's context menu; the playback and cache items (groups 11
		 * to 19) are already there. Each item's id is the row position.
		 */
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/*
	 * Context menu groups of the playback and cache items; the screens handle them in
	 * onContextItemSelected.
	 */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY_AS_STREAM = 14;
	static final int GROUP_PLAY = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_REWIND = 18;
	static final int GROUP_DISCARD = 19;

	/**
	 * The cache file every screen selects in the cache service.
	 */
	static final String CACHE_FILE = "audio_cache.dat";

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final View indicator;

		RowHolder(View row)
		{
			super(row);
			this.title = (TextView)row.findViewById(R.id.title);
			this.description = (TextView)row.findViewById(R.id.description);
			this.indicator = row.findViewById(R.id.playing_indicator);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (AudioListAdapter.this.clickListener != null)
			{
				AudioListAdapter.this.clickListener.onTrackSelected(this.getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = this.getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				return;
			}
			AudioListAdapter.this.addPlaybackItems(menu, position);
			if (AudioListAdapter.this.contextListener != null)
			{
				AudioListAdapter.this.contextListener.onCreateContextMenu(menu, position);
			}
		}
	}

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener,
		Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	/**
	 * @return The track at the position, or <code>null</code> when there is none.
	 */
	public AudioItem getItem(int position)
	{
		if ((this.playlist == null) || (position < 0) || (position >= this.playlist.size()))
		{
			return null;
		}
		return this.playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return (this.playlist != null) ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = this.getItem(position);
		if (holder.title != null)
		{
			holder.title.setText((item != null) ? item.title : "");
		}
		if (holder.description != null)
		{
			String description = (item != null) ? item.description : null;
			holder.description.setText(description);
			holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
		}
		holder.itemView.setActivated(this.isCurrent(position));
		if (holder.indicator != null)
		{
			holder.indicator.setVisibility(this.isPlaying(position) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private boolean isCurrent(int position)
	{
		return (this.playlist != null) && (this.playlist.getCurrentIndex() == position);
	}

	/**
	 * The player state is the one the service keeps in the playlist it shares with the screen.
	 */
	private boolean isPlaying(int position)
	{
		return this.isCurrent(position) &&
			((this.playlist.state == AudioService.State.Playing) || (this.playlist.state == AudioService.State.Preparing));
	}

	private boolean isPaused(int position)
	{
		return this.isCurrent(position) && (this.playlist.state == AudioService.State.Paused);
	}

	/**
	 * Adds the playback and cache items that apply to the track at the position.
	 */
	void addPlaybackItems(ContextMenu menu, int position)
	{
		AudioItem item = this.getItem(position);
		if (item == null)
		{
			return;
		}
		CacheItem.Status status = CacheItem.Status.NONE;
		boolean cached = false;
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
		if (cache != null)
		{
			status = cache.getStatus(item.uri);
			cached = cache.isCached(item.uri) || (status == CacheItem.Status.DOWNLOADED);
		}
		boolean downloading = (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
		boolean downloadable = item.isDownloadable();
		boolean playing = this.isPlaying(position);
		boolean paused = this.isPaused(position);

		if (downloadable && (!cached) && (!downloading))
		{
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading)
		{
			menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		}
		if (!playing)
		{
			if (downloadable && (!cached))
			{
				menu.add(GROUP_PLAY_AS_STREAM, position, 0, R.string.audio_context_menu_play_as_stream);
			}
			else
			{
				menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			}
		}
		else
		{
			menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		}
		if (playing || paused)
		{
			menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
		}
		if (cached)
		{
			menu.add(GROUP_DISCARD, position, 0, R.string.audio_context_menu_discard);
		}
	}
}

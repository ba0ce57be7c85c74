/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist,
 * onCreateViewHolder inflates rowLayout into a TrackHolder, and onBindViewHolder fills the row's
 * two texts and marks the current track selected. Each holder passes its row's clicks and
 * context-menu creation, with the row's adapter position, to the two listeners. setPlaylist swaps
 * the source and rebinds.
 */
package com.mivorio.dev710560.app757509;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row a track (its name and description, the current
 * track selected), and passes row clicks and context menus on to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, because the track count and the current index may both differ in the
		// new playlist.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null when there is none.
	 */
	public Object getItem(int position)
	{
		// A null playlist or an out-of-range position gives null, so a stale position never
		// reaches Playlist.getItem.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = (AudioItem)getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// playlist cannot be null here: rows are bound only while getItemCount, which is 0 for a
		// null playlist, is above 0.
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackHolder(View row)
		{
			super(row);
			// rowLayout must contain TextViews with ids row_title and row_description, or these
			// fields are null and onBindViewHolder throws.
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row has no current
			// position, and the listener receives that value as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}

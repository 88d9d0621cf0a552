/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the current playlist,
 * and setPlaylist swaps it and then redraws every row. Each TrackViewHolder looks up its three
 * views once, when onCreateViewHolder inflates the row. It forwards clicks and context-menu
 * creation to the two listeners with the row's adapter position, so the screen deals in track
 * indexes rather than views.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, from the screen's row layout: title, description and a
 * playing indicator shown on the current track. Clicks and the context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	/**
	 * Receives the position of the tapped row, which is the track's index in the playlist.
	 */
	public interface OnTrackClickListener {
		void onTrackClick(int trackIndex);
	}

	/**
	 * Fills the menu built for a long-pressed row; the index tells the screen which track its
	 * entries act on.
	 */
	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
			final OnTrackContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist (or another copy of it) and redraws the rows.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(final int position) {
		// With no playlist, every position yields null instead of throwing.
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list has zero rows, so onBindViewHolder is never called and its
		// unchecked playlist access is not reached.
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// The parent is passed so the row's layout params come from it, and attachToRoot is false
		// because the RecyclerView adds the row itself.
		return new TrackViewHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position) {
		final AudioItem item = this.playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or not
		// they hold the current track.
		holder.playingIndicator.setVisibility(this.playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playingIndicator;

		TrackViewHolder(final View row) {
			super(row);
			this.title = row.findViewById(R.id.title);
			this.description = row.findViewById(R.id.description);
			this.playingIndicator = row.findViewById(R.id.playing_indicator);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			PlaylistAdapter.this.clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			PlaylistAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}

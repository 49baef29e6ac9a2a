/*
 * Shows a playlist's tracks as RecyclerView rows, reading them through Playlist's index methods.
 * setPlaylist swaps the list and redraws every row. Each row's holder passes taps and context-menu
 * creation to the two listeners along with the row's adapter position at that moment.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track's title in
 * bold. A tap selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface TrackClickListener {
		/**
		 * position is the row's adapter position, RecyclerView.NO_POSITION while it has none.
		 */
		void onTrackSelected(int position);
	}

	/**
	 * Called while a row's context menu is built; like a tap, position may be
	 * RecyclerView.NO_POSITION.
	 */
	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case getItemCount reports no rows and nothing is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Size and current track may both differ in the new playlist, so every row is rebound.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Set on every bind because holders are recycled, so a row that was once bold would
		// otherwise stay bold for another track.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a track with no description takes no room; it is reset on
		// every bind for the same recycling reason.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.title);
			description = (TextView)row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// Asked at click time rather than stored at bind time, so the position stays right
			// after rows move.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}

/*
 * The adapter keeps no copy of the tracks: every count, bind and getItem call reads the current
 * Playlist, which may be null (no rows) and is swapped whole through setPlaylist. Each row's
 * holder is its own click and context-menu listener and passes the row's adapter position to the
 * listener given at construction.
 */
package com.mivorio.dev614192.app765048;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title and description of each track, the current track
 * marked (activated). A tap reaches TrackClickListener; a long press builds the row's context menu
 * through ContextMenuListener, and the choice goes to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.trackClickListener = trackClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// With no per-item change information, every row is rebound, so the current-track mark
		// moves along with the new data.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// When there is no playlist the count is 0, so RecyclerView never binds a row and
		// onBindViewHolder can use playlist without a null check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent lets the row layout's own layout parameters apply, while false leaves
		// adding the row to RecyclerView.
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Recycled rows keep their old state, so the activated flag is set on every bind, true or
		// false; otherwise a reused row could keep the mark of an earlier track.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is the row's position in the current data and can be
			// RecyclerView.NO_POSITION (-1) while a full refresh is still pending.
			trackClickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}

/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from the given layout, which must
 * contain text1 and text2 views. Row positions are the playlist's item indexes, which is why the
 * current track's row is the activated one. Taps and context-menu requests are forwarded with the
 * holder's adapter position, so both listeners must be non-null.
 */
package com.obneren.aghanitorkia_2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description (text1 and text2 of the
 * row layout), the current track's row is activated. A tap and a long press (the row's context
 * menu) go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * A null playlist shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, because the new playlist may differ in size and in its current track.
		// This is the adapter's only refresh, so a change of current index within the same
		// playlist appears only after the caller notifies.
		notifyDataSetChanged();
	}

	/** The track at position, null for none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Called only for positions below getItemCount, which is 0 without a playlist, so playlist
		// and item are non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Every bind sets activated, so a recycled row that used to be current is cleared.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			title = row.findViewById(android.R.id.text1);
			description = row.findViewById(android.R.id.text2);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns NO_POSITION (-1) while a row is being removed or rebound,
			// so listeners may receive -1.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}

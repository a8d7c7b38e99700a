/*
 * Binds each Playlist item to a row inflated from the given layout, showing its title and
 * description, and on the current row the name of the playlist's playbackState. The adapter keeps
 * no copy and reads the Playlist on every bind, so a changed current index or state appears only
 * after the owner calls a notify method or setPlaylist. Each row holder passes taps and
 * context-menu requests to the two listeners, along with the row's adapter position.
 */
package com.elvelix.dj.remix.house;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current row with its playback state.
 * A tap plays the row through the ItemClickListener; a long press opens the row's context menu,
 * which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;

	private final ItemClickListener clickListener;

	private final ContextMenuListener menuListener;

	private final int rowLayout;

	/**
	 * May be null, and the adapter then shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since the whole track list and the current index may differ.
		notifyDataSetChanged();
	}

	/** Returns the item at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// getItem returns null only for an invalid position, and RecyclerView binds only positions
		// below getItemCount, so item is set here.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current row shows the state name, such as "Stopped"; other rows use GONE so
		// they collapse rather than leave a blank line. Both branches are needed because holders
		// are reused for other rows.
		if (playlist.isCurrentIndex(position)) {
			holder.state.setText(playlist.playbackState.name());
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		final TextView description;

		final TextView state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			// The holder listens for both events, so one object per row handles taps and long
			// presses.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed
			// or rebound, so the listener must accept it.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo info) {
			// Receives the same possibly -1 position as onClick.
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}

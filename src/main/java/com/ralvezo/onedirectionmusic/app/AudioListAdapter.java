/*
 * RecyclerView adapter over a Playlist. Each row inflates the given layout and fills
 * android.R.id.text1 with the title and text2 with the description. The current track is shown
 * bold and gets a play sign while the list's playerState is Playing or Preparing, or a pause sign
 * while it is Paused. Taps and long presses go to the two listeners by adapter position.
 * setPlaylist swaps the list and redraws every row.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked by the list's player state.
 * A tap selects the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackSelected(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int layout;
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int layout) {

		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layout = layout;
	}

	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;

		// A full refresh, because the old and new lists are not compared.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {

		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {

		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		return new TrackViewHolder(inflater.inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {

		// Not null-checked: RecyclerView binds only positions below getItemCount, which is 0 when
		// there is no playlist.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		String mark = "";

		if (current) {

			// Stopped, or any other state, leaves the bold title without a mark.
			switch (playlist.playerState) {

				case Playing:
				case Preparing:

					mark = "\u25B6 ";

					break;

				case Paused:

					mark = "\u275A\u275A ";

					break;

				default:

					break;
			}
		}

		holder.title.setText(mark + item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {

			super(itemView);

			title = itemView.findViewById(android.R.id.text1);
			description = itemView.findViewById(android.R.id.text2);

			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {

			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing;
			// the listener receives that value as it is.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}

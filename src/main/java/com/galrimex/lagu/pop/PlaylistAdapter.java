/*
 * Feeds a RecyclerView with one row per playlist entry, inflating the row layout given at
 * construction and filling the title and description views of each row. A tap or a context-menu
 * request on a row goes to the matching listener, along with the row's adapter position.
 * setPlaylist swaps the data and redraws every row. With no playlist set, the list is empty and
 * getItem returns null.
 */
package com.galrimex.lagu.pop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist (title in text1, description in text2); the current track's row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) while
     * the list waits for a new layout, for example just after setPlaylist.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the caller fill the context menu of a long-pressed row; the position is the same kind
     * as in TrackClickListener.
     */
    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain TextViews with android.R.id.text1
     * and text2, which the holder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is rebound, because nothing tells which rows differ; passing null empties the list
     * through getItemCount.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty title shows the URL instead, so a row is never blank.
        holder.title.setText(item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description shrinks to the title line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The highlight is set only when a row is bound, so after the current index changes, the
        // caller must notify the old and new rows for the highlight to move.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}

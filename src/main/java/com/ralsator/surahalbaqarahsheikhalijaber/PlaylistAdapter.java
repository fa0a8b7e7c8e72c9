/*
 * Shows a Playlist in a RecyclerView. The count and rows come straight from the playlist's items,
 * and each row is inflated from audio_track_row and bound to its track and to whether it is the
 * current one. The two listener interfaces only rename TrackViewHolder's.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The rows of a playlist, one per track. Row clicks and long-press context menus go to the
 * listeners handed in, with the row's playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    public interface OnItemClickListener extends TrackViewHolder.OnItemClickListener {
    }

    public interface OnCreateContextMenuListener extends TrackViewHolder.OnCreateContextMenuListener {
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnCreateContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
            OnCreateContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter keeps a reference, not a copy, so later changes to the playlist or its
        // current index may not show until a notify call; this one redraws every row.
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
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false),
                itemClickListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Rows are bound only for positions below getItemCount, which is 0 when playlist is null,
        // so playlist is set here.
        holder.bind(playlist.getItem(position), playlist.isCurrent(position));
    }
}

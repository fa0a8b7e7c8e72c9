/*
 * A RecyclerView row holder that shows one AudioItem and passes taps and context menu requests on
 * to listeners as the row's current adapter position. bind must run for each row before it is
 * shown; the constructor looks up the views once and registers the holder as the row's click and
 * context menu listener.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One playlist row: the track's title and description, and a marker on the current track.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * Told the position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemSelected(int listIndex);
    }

    /**
     * Fills the menu being built for the row at the given position.
     */
    public interface OnCreateContextMenuListener {
        void populateContextMenu(ContextMenu menu, int listIndex);
    }

    private final TextView titleView;
    private final TextView descriptionView;
    private final ImageView currentMarker;
    private final OnItemClickListener itemClickListener;
    private final OnCreateContextMenuListener contextMenuListener;

    public TrackViewHolder(View itemView, OnItemClickListener itemClickListener,
            OnCreateContextMenuListener contextMenuListener) {
        super(itemView);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        titleView = (TextView) itemView.findViewById(R.id.track_row_title);
        descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
        currentMarker = (ImageView) itemView.findViewById(R.id.track_row_current);
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    void bind(AudioItem item, boolean current) {
        // A track with no title shows the track_has_no_title string rather than an empty row.
        titleView.setText(TextUtils.isEmpty(item.title)
                ? itemView.getContext().getString(R.string.track_has_no_title) : item.title);
        // The current track is marked twice, by a bold title and by the marker.
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        descriptionView.setText(item.description);
        // An empty description collapses with GONE, while the marker below uses INVISIBLE, so a
        // row keeps the same width whether current or not.
        descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        currentMarker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition is RecyclerView.NO_POSITION while the row is being removed or
        // rebound, so the listener can receive -1.
        itemClickListener.onItemSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position is read when the menu is built, so it stays right after rows before it were
        // added or removed.
        contextMenuListener.populateContextMenu(menu, getAdapterPosition());
    }
}

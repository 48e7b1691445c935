/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the given layout for each new
 * row, and each TrackHolder wires its tap and long-press handlers once. onBindViewHolder then
 * refills the title, its weight and the description for each position. The playlist field is the
 * only shared data: getItemCount and getItem treat a null playlist as empty, and setPlaylist swaps
 * it and redraws. Listeners are fixed at construction, and either may be null, in which case that
 * gesture does nothing.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given (views row_title and
 * row_description); the current track is drawn in bold. A tap goes to the click listener, a
 * long press opens the context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Receives the row's adapter position read at tap time, so it reflects inserts and removals
     * made since the row was bound.
     */
    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    /**
     * Called while a row's context menu is being built; the implementer adds items to menu for the
     * track at index.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * Not static, so its handlers can reach the adapter's listener fields; handlers are attached
     * once per holder, not on every bind.
     */
    final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row is being removed or the data changed before the
                    // next layout; skipping it keeps -1 from reaching the listener.
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onTrackClicked(getAdapterPosition());
                    }
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // Same position guard as the tap handler, so no menu items are added for a row
                    // without a valid position.
                    if (menuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        menuListener.onCreateTrackMenu(menu, getAdapterPosition());
                    }
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null is allowed and yields an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The track at index, or null. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist means onBindViewHolder is never called then, which is why
        // it reads playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // applies the row XML's layout params.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // NORMAL is set explicitly because a recycled holder may still carry bold from an earlier
        // bind.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE so the title takes the space; it is set
        // on every bind for the same recycling reason.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}

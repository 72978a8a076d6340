package com.garlevel.qatami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track in the row layout it is given. The row layout holds the
 * views row_title and row_description (TextViews) and row_current, shown on the current track.
 * A tap plays the row's track; a long press opens the row's context menu, both through the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        /** index is the row's track; negative when the row is gone. */
        void onItemClick(int index);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clicks;
    private final ContextMenuCreator menus;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clicks, final ContextMenuCreator menus,
            final Playlist playlist, final int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of that row, or null when there is none. */
    public AudioItem getItem(final int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clicks.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
                menus.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        final String title = item == null ? null : item.title;
        final String description = item == null ? null : item.description;
        holder.title.setText(title);
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        final boolean current = playlist.isCurrent(position);
        holder.itemView.setSelected(current);
        holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
        }
    }
}

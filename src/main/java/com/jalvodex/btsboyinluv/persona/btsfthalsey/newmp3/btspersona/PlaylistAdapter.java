/*
 * Binds a Playlist's tracks to RecyclerView rows built from the layout given to the constructor,
 * showing each track's title and description with the title bold only where the playlist reports
 * the current index. Each RowHolder registers itself as its row's click and context-menu listener
 * and forwards both events, with the holder's adapter position, to the two listeners passed in. A
 * null playlist means no rows, and getItem then returns null; setPlaylist swaps the list and
 * redraws every row.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap and a long
 * press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can replace it; null is allowed and means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Bound rows keep the bold state they got at bind time, so a new current track only shows
     * after this call or another notify redraws them.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // Returning 0 for a null playlist keeps RecyclerView from calling onBindViewHolder, which
        // reads playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the layout's params apply.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The null typeface with an explicit style resets recycled rows too, so a row that was
        // bold for an earlier track turns normal again.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    /**
     * Not static, so it can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row being removed; it
            // is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

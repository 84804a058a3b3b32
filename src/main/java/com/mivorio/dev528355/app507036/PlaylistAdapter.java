/*
 * Shows a playlist in a RecyclerView and turns taps and long presses on its rows into callbacks to
 * the screen. The adapter reads titles, the current index and the player state from the Playlist
 * it holds. Marks and menu entries therefore follow whatever that object says at bind or press
 * time. After the playlist or its state changes, the screen has to call setPlaylist or another
 * notify method, otherwise rows keep their old marks. Each ViewHolder reads its row's adapter
 * position when an event happens and hands it to the screen's listeners.
 */
package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist screen: title, description and, on the current track, a playing or paused
 * mark. A click plays the row; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the position from getAdapterPosition, which can be RecyclerView.NO_POSITION (-1);
     * getItem returns null for it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called after the playback entries and before the cache entries, so the screen's own entries
     * sit between the two groups.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_description and
     * row_state, because ViewHolder looks them up.
     */
    private final int rowLayout;
    /**
     * May be null; the list then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        // notifyDataSetChanged rebinds every visible row, so each row's mark is set again from the
        // new object.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null both without a playlist and for an out-of-range index such as NO_POSITION.
        // The click, bind and menu code depend on that null instead of on an exception.
        return (playlist != null) && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false takes layout params from the RecyclerView but leaves attaching
        // the row to it.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Holders are recycled, so a missing item must clear the text rather than leave the
        // previous row's title.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // Only the current track of a playing or paused list is marked.
        int mark = 0;
        // A non-null item also proves playlist is non-null, because getItem returns null without
        // one.
        if ((item != null) && playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                mark = R.drawable.audio_row_playing;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                mark = R.drawable.audio_row_paused;
            }
        }
        // Any other state, for example Stopped, leaves mark at 0 and hides the icon. INVISIBLE
        // keeps the icon's space, so marked and unmarked rows lay out alike.
        if (mark != 0) {
            holder.state.setImageResource(mark);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inner, not static, so it can reach the adapter's listeners, getItem and playlist.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            // The listeners are set once per holder. The position is read when the event fires,
            // not at bind time, so it stays right after rows move.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Without a listener, taps are ignored.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        /**
         * The playback entries (groups 14 to 18 of the screens' onContextItemSelected) come first:
         * the current track of a playing or paused list is paused or resumed, stopped and
         * restarted, any other track played. The screen adds its entries; the cache entries
         * (groups 11, 12, 13 and 19) follow for tracks that can be downloaded.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // Every entry uses the row position as its item id, so the screen recovers the row
            // from the id and the action from the group. For example, a long press on row 3 when
            // it is the paused current track adds groups 15, 17 and 18, each with id 3.
            if ((item != null) && playlist.isCurrentIndex(position) && (playlist.playerState != AudioService.PlaybackState.Stopped)) {
                if (playlist.playerState == AudioService.PlaybackState.Paused) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            } else if (item != null) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
            // Assets, local files and live streams get no cache entries.
            if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}

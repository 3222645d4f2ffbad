/*
 * Shows bookmark entries in a RecyclerView with two row kinds. Entries whose isHeader flag is set
 * become BookmarkHeaderView rows; all others become BookmarkItemView rows with a delete button.
 * getItemViewType picks the kind from the entry's flag, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the view and, for ordinary rows, wires the one shared delete
 * listener.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemView.BookmarkItemViewHolder> {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_DEFAULT = 2;

    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;

    private View.OnClickListener deleteBookmarkClickListener;

    public BookmarksAdapter(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList, View.OnClickListener deleteBookmarkClickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;

        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        if (bookmarkItemViewAdapterList.get(position).isHeader) {
            return TYPE_HEADER;
        }

        return TYPE_DEFAULT;
    }

    @NonNull
    @Override
    public BookmarkItemView.BookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        BookmarkItemView.BookmarkItemViewHolder bookmarkItemViewHolder;

        if (viewType == TYPE_HEADER) {
            BookmarkHeaderView headerView = (BookmarkHeaderView) layoutInflater.inflate(R.layout.bookmark_header_layout, parent, false);

            // BookmarkHeaderHolder is assigned to the base holder type, so both kinds pass through
            // the same adapter signature.
            bookmarkItemViewHolder = new BookmarkHeaderView.BookmarkHeaderHolder(headerView);
        }
        else {
            BookmarkItemView defaultView = (BookmarkItemView) layoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);

            bookmarkItemViewHolder = new BookmarkItemView.BookmarkItemViewHolder(defaultView);
        }

        return bookmarkItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkItemView.BookmarkItemViewHolder itemViewHolder, int position) {
        // The kind is worked out again from the list entry rather than taken from the holder. The
        // entry at this position must therefore still have the isHeader flag it had when the
        // holder was created, or the cast below fails.
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            BookmarkHeaderView headerBookmarkView = (BookmarkHeaderView) itemViewHolder.itemView;
            headerBookmarkView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        }
        else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) itemViewHolder.itemView;
            // Tagging the delete button with the bound position lets deleteBookmarkClickListener
            // find which entry to remove, and the tag is refreshed on every bind. Header rows get
            // neither a tag nor the listener.
            bookmarkItemView.setDeleteButtonTag(position);
            bookmarkItemView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
            bookmarkItemView.setDeleteBookmarkOnClickListener(deleteBookmarkClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return bookmarkItemViewAdapterList.size();
    }

}

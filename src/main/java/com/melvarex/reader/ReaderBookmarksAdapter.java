/*
 * Feeds a list of bookmark data holders into ReaderBookmarkItemView rows for a RecyclerView and
 * gives every row the same delete click listener. The list is held by reference, so changes to it
 * show up when the caller notifies the adapter.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrilin.kabibi.R;

import java.util.List;

public class ReaderBookmarksAdapter extends RecyclerView.Adapter<ReaderBookmarkItemView.ReaderBookmarkItemViewHolder> {

    private List<ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList;
    private View.OnClickListener deleteBookmarkClickListener;

    public ReaderBookmarksAdapter(List<ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList, View.OnClickListener deleteBookmarkClickListener) {
        this.readerBookmarkViewAdapterList = readerBookmarkViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @NonNull
    @Override
    public ReaderBookmarkItemView.ReaderBookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the cast requires
        // the layout's root element to be a ReaderBookmarkItemView.
        ReaderBookmarkItemView itemView = (ReaderBookmarkItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_bookmark_item_layout, parent, false);
        // Makes each row at least as wide as the list's measured width at the time the row is
        // created.
        itemView.setMinimumWidth(parent.getMeasuredWidth());

        return new ReaderBookmarkItemView.ReaderBookmarkItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderBookmarkItemView.ReaderBookmarkItemViewHolder holder, int position) {
        // The tag is set again on every bind because recycled rows are reused at new positions.
        holder.readerBookmarkItemView.setDeleteButtonTag(position);
        holder.readerBookmarkItemView.fillViewWithData(readerBookmarkViewAdapterList.get(position));
        holder.readerBookmarkItemView.setDeleteBookmarkOnClickListener(deleteBookmarkClickListener);
    }

    @Override
    public int getItemCount() {
        return readerBookmarkViewAdapterList.size();
    }
}

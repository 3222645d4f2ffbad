/*
 * Lays the bookmark rows out in a grid where header rows take a whole line, and reports taps to a
 * weakly held callback. One list instance is shared by this view, BookmarksAdapter and the span
 * lookup; fillContentsGridViewWithData replaces its contents and then notifies the adapter. A row
 * tap reports the position from RecyclerItemClickListener, while a delete tap reports the position
 * stored in the button's tag.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the bookmarks tab: each issue's header row spans the whole width, followed by that
 * issue's bookmarks. Callbacks get grid positions, headers included.
 */
public class BookmarksView extends RecyclerView {

    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int index);
        void onDeleteButtonClickedAtIndex(int index);
    }

    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private BookmarksAdapter bookmarksAdapter;
    /**
     * Weak, so the view does not keep its callback's owner alive; the owner must hold its own
     * reference, or taps are dropped without notice.
     */
    private WeakReference<BookmarksViewCallback> bookmarksViewCallbackWeakReference;

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The adapter keeps this list instance, so it is only ever changed in place.
        bookmarkItemViewAdapterList = new ArrayList<>();
        bookmarksAdapter = new BookmarksAdapter(bookmarkItemViewAdapterList, deleteBookmarkClickListener);

        // Example: with 3 columns, the rows [header, item, item, item, item] give the header a
        // line to itself, then three items on the next line, and the fourth item on a line of its
        // own.
        final int columnsCount = getResources().getInteger(R.integer.standard_number_of_columns);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the shared list, so spans follow exactly what the adapter shows.
                return bookmarkItemViewAdapterList.get(position).isHeader ? columnsCount : 1;
            }
        });
        setLayoutManager(gridLayoutManager);
        setAdapter(bookmarksAdapter);
        addOnItemTouchListener(new RecyclerItemClickListener(context, onRecycledItemClickListener));

        // An empty reference rather than null, so the listeners can call get() before any callback
        // is set.
        bookmarksViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        bookmarksViewCallbackWeakReference = new WeakReference<>(bookmarksViewCallback);
    }

    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        // Returns the live list, not a copy: changes made through it reach the adapter's data but
        // are not announced to it.
        return bookmarkItemViewAdapterList;
    }

    public void fillContentsGridViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList) {
        this.bookmarkItemViewAdapterList.clear();
        // The argument must not be the list from getBookmarkItemViewAdapterList, since clear()
        // would empty it before addAll copies from it.
        this.bookmarkItemViewAdapterList.addAll(bookmarkItemViewAdapterList);
        // Every row is rebound, so the delete tags match the new positions.
        bookmarksAdapter.notifyDataSetChanged();
    }

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (bookmarksViewCallbackWeakReference.get() != null) {
                bookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    /**
     * One listener for every delete button; the row is known only through the button's tag, which
     * must hold an Integer under view_tag_key or the unboxing cast fails.
     */
    private OnClickListener deleteBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's position is read from the tag that BookmarksAdapter sets on the button.
            int index = (Integer) view.getTag(R.string.view_tag_key);
            if (bookmarksViewCallbackWeakReference.get() != null) {
                bookmarksViewCallbackWeakReference.get().onDeleteButtonClickedAtIndex(index);
            }
        }
    };
}

/*
 * Presents one bookmark row: a page thumbnail, a title, a one-based page number and a delete
 * button. The row is bound from a plain ReaderBookmarkViewAdapter data holder. Child views are
 * looked up in onFinishInflate, so the view must be inflated from a layout containing those IDs
 * before any other method is called. The nested view holder keeps a typed reference so the adapter
 * can call the fill and tag methods directly.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.viewer.utils.ThumbnailManager;
import com.pelrilin.kabibi.R;

public class ReaderBookmarkItemView extends RelativeLayout {

    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView, pageNumberTextView;
    private ImageView deleteBookmarkButton;

    /**
     * Asks the parent chain not to intercept the gesture, so a scrolling container does not take
     * over a touch on the delete button; returning false lets the normal click handling run.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            view.getParent().requestDisallowInterceptTouchEvent(true);

            return false;
        }
    };

    public ReaderBookmarkItemView(Context context) {
        super(context);
    }

    public ReaderBookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pageThumbImageView = (ImageView) findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView = (TextView) findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = (TextView) findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = (ImageView) findViewById(R.id.delete_bookmark_image_view);

        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    public void fillViewWithData(ReaderBookmarkViewAdapter bookmarkViewAdapter) {

        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(bookmarkViewAdapter.thumbFilePath, pageThumbImageView);
        bookmarkTitleTextView.setText(bookmarkViewAdapter.label);
        // pageNumber is zero-based, so page 0 is shown as 1 through the page_number format string.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, bookmarkViewAdapter.pageNumber + 1));
    }

    public void setDeleteBookmarkOnClickListener(OnClickListener onClickListener) {
        deleteBookmarkButton.setOnClickListener(onClickListener);
    }

    public void setDeleteButtonTag(int position) {
        // The row position is stored under view_tag_key so that one shared click listener can tell
        // which bookmark to delete.
        deleteBookmarkButton.setTag(R.string.view_tag_key, position);
    }

    public static class ReaderBookmarkViewAdapter {

        public String thumbFilePath;
        public String label;
        public int pageNumber;
    }

    public static class ReaderBookmarkItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderBookmarkItemView readerBookmarkItemView;

        public ReaderBookmarkItemViewHolder(ReaderBookmarkItemView itemView) {
            super(itemView);

            readerBookmarkItemView = itemView;
        }
    }
}

package com.melvarex.views.bookmarks;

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

/**
 * One bookmark in the bookmarks grid: page thumbnail, label, page number and a delete button.
 */
public class BookmarkItemView extends RelativeLayout {

    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView, pageNumberTextView;
    private ImageView deleteBookmarkButton;

    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Keeps the grid's item click listener from also seeing the tap, so a touch on delete
            // only deletes. Returning false leaves the normal click handling in place.
            view.getParent().requestDisallowInterceptTouchEvent(true);

            return false;
        }
    };

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pageThumbImageView = findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView = findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = findViewById(R.id.delete_bookmark_image_view);

        // Set once here rather than per bind, since it doesn't depend on the row; the click
        // listener comes later through setDeleteBookmarkOnClickListener.
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    /**
     * Everything shown comes from the row passed in; the thumbnail loads asynchronously, so the
     * text can appear before the image.
     */
    public void fillViewWithData(BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(bookmarkItemViewAdapter.thumbFilePath, pageThumbImageView);
        bookmarkTitleTextView.setText(bookmarkItemViewAdapter.label);
        // The page number arrives one-based already.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, bookmarkItemViewAdapter.pageNumber));
    }

    /**
     * Replaces any earlier listener. The listener learns which row was tapped only through the tag
     * set by setDeleteButtonTag.
     */
    public void setDeleteBookmarkOnClickListener(OnClickListener onClickListener) {
        deleteBookmarkButton.setOnClickListener(onClickListener);
    }

    /**
     * The adapter position is stored on the button so one shared click listener can tell which
     * bookmark to delete.
     */
    public void setDeleteButtonTag(int position) {
        // A keyed tag needs an application resource id as its key, which a string resource id is,
        // so it can't clash with the view's plain tag.
        deleteBookmarkButton.setTag(R.string.view_tag_key, position);
    }

    /**
     * One row of the grid: either the header of an issue (its first page and name) or one of its
     * bookmarks.
     */
    public static class BookmarkItemViewAdapter {

        /**
         * isHeader decides the row's span in BookmarksView, where a header takes every column.
         * pageNumber is read only for bookmark rows.
         */
        public boolean isHeader;
        public String thumbFilePath;
        public String label;
        public int pageNumber;
    }

    /**
     * Holds either a BookmarkItemView or, through BookmarkHeaderView.BookmarkHeaderHolder, a
     * header.
     */
    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {

        public BookmarkItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}

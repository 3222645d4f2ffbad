package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.viewer.utils.ThumbnailManager;
import com.pelrilin.kabibi.R;

/**
 * Header over the bookmarks of one issue in the bookmarks grid: the first page and its
 * name.
 */
public class BookmarkHeaderView extends RelativeLayout {

    private ImageView coverImageView;
    private TextView titleTextView;

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coverImageView = findViewById(R.id.cover_image_view);
        titleTextView = findViewById(R.id.title_text_view);
    }

    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(bookmarkItemViewAdapter.thumbFilePath, coverImageView);
        titleTextView.setText(bookmarkItemViewAdapter.label);
    }

    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {

        public BookmarkHeaderHolder(BookmarkHeaderView itemView) {
            super(itemView);
        }
    }
}

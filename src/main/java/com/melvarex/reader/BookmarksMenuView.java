/*
 * Custom panel for the reader's bookmarks: a rounded header with a page label, a text field and an
 * add button, above a vertical list of bookmark rows. initializeWidgets, run from onFinishInflate,
 * finds the child views and builds the RecyclerView adapter over readerBookmarkViewAdapterList, a
 * list the view keeps and changes in place; every other method relies on that step having run. The
 * add and delete buttons report to a weakly held BookmarksMenuViewCallback, and the controller
 * pushes rows back through fillViewWithData, addBookmarksViewAdapterToList and
 * removeBookmarksViewAdapterAtIndex. onMeasure and onLayout place the children by fixed shares of
 * the panel width.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookmarksMenuView extends ViewGroup {

    private View topBack;
    private TextView bookmarkPageTextView;
    private EditText bookmarksEditText;
    private ImageView addBookmarksButton;
    private RecyclerView bookmarksRecyclerView;

    private ReaderBookmarksAdapter readerBookmarksAdapter;
    private List<ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList;
    /**
     * Held weakly so the view does not keep the callback alive; both click listeners check get()
     * for null before using it.
     */
    private WeakReference<BookmarksMenuViewCallback> bookmarksMenuViewCallbackWeakReference;

    public BookmarksMenuView(Context context) {
        super(context);
    }

    public BookmarksMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    private void initializeWidgets() {
        topBack = findViewById(R.id.bookmarks_menu_top_back);
        PaintDrawable topBackPaintDrawable = new PaintDrawable();
        topBackPaintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        topBackPaintDrawable.setCornerRadius(6f);

        topBack.setBackground(topBackPaintDrawable);

        bookmarkPageTextView = (TextView) findViewById(R.id.bookmark_page_text_view);
        bookmarksEditText = (EditText) findViewById(R.id.bookmark_edit_text);
        PaintDrawable editTextPaintDrawable = new PaintDrawable();
        editTextPaintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        editTextPaintDrawable.setCornerRadius(3f);
        bookmarksEditText.setBackground(editTextPaintDrawable);
        bookmarksEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));

        addBookmarksButton = (ImageView) findViewById(R.id.add_bookmark_button);
        addBookmarksButton.setOnClickListener(onClickListener);

        bookmarksRecyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        LinearLayoutManager bookmarksRecyclerViewLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        bookmarksRecyclerView.setLayoutManager(bookmarksRecyclerViewLayoutManager);
        bookmarksRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));

        readerBookmarkViewAdapterList = new ArrayList<>();

        // Starts as an empty reference so the listeners' null checks work before any callback is
        // set.
        bookmarksMenuViewCallbackWeakReference = new WeakReference<BookmarksMenuViewCallback>(null);

        // The adapter keeps this same list object, so later updates change its contents rather
        // than replace the field.
        readerBookmarksAdapter = new ReaderBookmarksAdapter(readerBookmarkViewAdapterList, deleteBookmarkClickListener);
        bookmarksRecyclerView.setAdapter(readerBookmarksAdapter);
    }

    public void fillViewWithData(List<ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList) {
        // Clearing and refilling keeps the list the adapter holds; the caller's elements are added
        // into it, so later changes to the caller's list do not reach the view.
        if (!this.readerBookmarkViewAdapterList.isEmpty()) {
            this.readerBookmarkViewAdapterList.clear();
        }

        this.readerBookmarkViewAdapterList.addAll(readerBookmarkViewAdapterList);
        readerBookmarksAdapter.notifyDataSetChanged();
    }

    public void setBookmarksMenuViewCallback(BookmarksMenuViewCallback bookmarksMenuViewCallback) {
        bookmarksMenuViewCallbackWeakReference = new WeakReference<BookmarksMenuViewCallback>(bookmarksMenuViewCallback);
    }

    public void addBookmarksViewAdapterToList(ReaderBookmarkItemView.ReaderBookmarkViewAdapter readerBookmarkViewAdapter) {
        // New rows go to the top, and the range change rebinds all following rows because their
        // positions shift by one.
        readerBookmarkViewAdapterList.add(0, readerBookmarkViewAdapter);
        readerBookmarksAdapter.notifyItemInserted(0);
        readerBookmarksAdapter.notifyItemRangeChanged(0, readerBookmarkViewAdapterList.size());
    }

    public void removeBookmarksViewAdapterAtIndex(int index) {
        // index must be a valid row, or List.remove throws IndexOutOfBoundsException.
        readerBookmarkViewAdapterList.remove(index);
        readerBookmarksAdapter.notifyItemRemoved(index);
        readerBookmarksAdapter.notifyItemRangeChanged(index, readerBookmarkViewAdapterList.size());
    }

    public void setBookmarkItemClickListener(RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener) {
        // Each call adds another touch listener, and earlier ones stay attached.
        RecyclerItemClickListener bookmarkItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        bookmarksRecyclerView.addOnItemTouchListener(bookmarkItemClickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Content spans 95% of the width, which leaves 2.5% on each side as hMargin in onLayout.
        // For a 1000 px width, finalWidth is 950 and the header height is 950 * 35 / 100 = 332
        // after integer division.
        int finalWidth = widthSize * 95 / 100;

        topBack.measure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalWidth * 35 / 100, MeasureSpec.EXACTLY));
        bookmarkPageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // edit text width follows the golden ratio
        bookmarksEditText.measure(MeasureSpec.makeMeasureSpec((int) (finalWidth / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The add button is a square as tall as the edit text, so the edit text must be measured
        // first.
        addBookmarksButton.measure(MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // The list gets the height the header leaves: for a 1200 px tall panel and the numbers
        // above, 1200 - 332 = 868.
        bookmarksRecyclerView.measure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize - finalWidth * 35 / 100, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // 2.5% of the width, matching the margin left by the 95% content width; 25 px for a 1000
        // px panel.
        int hMargin = (int) (getMeasuredWidth() * 2.5 / 100);

        topBack.layout(hMargin, hMargin, topBack.getMeasuredWidth() + hMargin,
                topBack.getMeasuredHeight() + hMargin);

        // The label is inset from the header's left edge by 15% of the header height and from its
        // top by half of that; with a 332 px header that is 49 px and 24 px.
        bookmarkPageTextView.layout(topBack.getLeft() + topBack.getMeasuredHeight() * 15 / 100,
                topBack.getTop() + topBack.getMeasuredHeight() * 15 / 100 / 2,
                topBack.getLeft() + topBack.getMeasuredHeight() * 15 / 100 + bookmarkPageTextView.getMeasuredWidth(),
                topBack.getTop() + topBack.getMeasuredHeight() * 15 / 100 + bookmarkPageTextView.getMeasuredHeight());

        // The edit text shares the label's left inset. Its top and bottom come from the label
        // bottom plus the header bottom, scaled by 2/5 and 3/7, and its right edge sits half its
        // measured width past the header's horizontal centre.
        bookmarksEditText.layout(topBack.getLeft() + topBack.getMeasuredHeight() * 15 / 100,
                (bookmarkPageTextView.getBottom() + topBack.getBottom() - bookmarksEditText.getMeasuredHeight()) * 2/ 5,
                (topBack.getLeft() + topBack.getRight() + bookmarksEditText.getMeasuredWidth())/2,
                (bookmarkPageTextView.getBottom() + topBack.getBottom() + bookmarksEditText.getMeasuredHeight()) * 3/ 7);

        // The button takes the same top and bottom as the edit text and is right-aligned, inset by
        // hMargin plus 10 dp from the panel's right edge.
        addBookmarksButton.layout(getMeasuredWidth() - addBookmarksButton.getMeasuredWidth() - hMargin - Utils.convertDpToPx(getContext(), 10),
                (bookmarkPageTextView.getBottom() + topBack.getBottom() - bookmarksEditText.getMeasuredHeight()) * 2/ 5,
                getMeasuredWidth() - hMargin - Utils.convertDpToPx(getContext(), 10),
                (bookmarkPageTextView.getBottom() + topBack.getBottom() + bookmarksEditText.getMeasuredHeight()) * 3/ 7);

        // The list starts hMargin below the header, and its bottom is pulled up by 2 * hMargin, so
        // its laid-out height is the measured height minus 3 * hMargin.
        bookmarksRecyclerView.layout(hMargin,
                topBack.getBottom() + hMargin,
                bookmarksRecyclerView.getMeasuredWidth() + hMargin,
                topBack.getBottom() + bookmarksRecyclerView.getMeasuredHeight() - hMargin * 2);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (bookmarksMenuViewCallbackWeakReference.get() == null) {
                return;
            }

            // The typed text is passed as it is, possibly empty; the field is then cleared and the
            // keyboard hidden.
            bookmarksMenuViewCallbackWeakReference.get().onAddBookmarkButtonClicked(bookmarksEditText.getText().toString());
            bookmarksEditText.setText("");
            Utils.hideKeyboardFromView(getContext(), bookmarksEditText);
        }
    };

    private OnClickListener deleteBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row index is read as text from the clicked view's tag under view_tag_key; a
            // missing or non-numeric tag throws before the callback check.
            int index = Integer.parseInt(view.getTag(R.string.view_tag_key).toString());

            if (bookmarksMenuViewCallbackWeakReference.get() == null) {
                return;
            }
            bookmarksMenuViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(index);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        //Here we want to manually consume the event so that it is not propagated to the underlying
        //Views and trigger other Touch Events
        return true;
    }

    public interface BookmarksMenuViewCallback {
        /**
         * bookmarkLabel is the raw content of the text field.
         */
        void onAddBookmarkButtonClicked(String bookmarkLabel);

        /**
         * position is the row index taken from the delete button's tag.
         */
        void onRemoveBookmarkButtonClicked(int position);
    }
}

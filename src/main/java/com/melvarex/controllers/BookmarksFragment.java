/*
 * Lists saved bookmarks grouped under issue header rows, and opens or deletes a bookmark when it
 * is tapped. The shared BookmarksManager loads bookmarks from storage when the activity is created
 * and again on every resume. Its load callback runs refreshAdapters, which first drops bookmarks
 * whose issue is no longer on local storage and then builds the grid rows. The view reports taps
 * by row position, and the callback maps that position back to an index in the manager's list,
 * which holds bookmark rows only.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarksView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ALL")
public class BookmarksFragment extends Fragment
{
    private BookmarksView bookmarksView;
    private BookmarksManager bookmarksManager;
    private GenericMagDataHolder genericMagDataHolder;

    /**
     * Grid positions include header rows, so both handlers translate the position before touching
     * the manager's list and ignore taps on headers.
     */
    private BookmarksView.BookmarksViewCallback  bookmarksViewCallback = new BookmarksView.BookmarksViewCallback()
    {
        @Override
        public void onBookmarkClickedAtIndex(int index)
        {
           index = getBookmarkRealIndex(index);
           if(index == -1)
               return;

            Bookmark selectedBookmark = bookmarksManager.getBookmarksList().get(index);
            Issue selectedIssue   = genericMagDataHolder.getIssueByContentId(selectedBookmark.contentId);

            Bundle extras = new Bundle();
            // The stored zero-based page number is passed to the reader as its start page.
            extras.putInt("START_PAGE", selectedBookmark.pageNumber);

            new ReadIssueAction(BookmarksFragment.this.getContext()).execute(selectedIssue, extras);
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int index)
        {
            index = getBookmarkRealIndex(index);
            if(index == -1)
                return;

            // Removes the bookmark from the in-memory list, rebuilds the rows, then writes the
            // shortened list to storage.
            bookmarksManager.removeBookmarkAtPosition(index);
            BookmarksFragment.this.refreshAdapters();
            bookmarksManager.saveBookmarksData(BookmarksFragment.this.getContext());

        }

        // Counts the bookmark rows from position 0 up to and including index, starting from -1.
        // For rows [header, b, b, header, b], position 4 counts three bookmark rows and returns 2,
        // and position 3 is a header and returns -1.
        private int getBookmarkRealIndex(int index)
        {
            boolean isClickedCellAnHeader = (bookmarksView.getBookmarkItemViewAdapterList().get(index)).isHeader;
            if(isClickedCellAnHeader)
                return -1;

            int returnedIndex = -1;
            for(int i = 0; i <= index; i++)
            {
                BookmarkItemView.BookmarkItemViewAdapter bookamrkItemViewAdapter = bookmarksView.getBookmarkItemViewAdapterList().get(i);
                if(!bookamrkItemViewAdapter.isHeader)
                    returnedIndex++;
            }
            return returnedIndex;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.bookmarksManager     = BookmarksManager.getBookmarksManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        bookmarksView = (BookmarksView) inflater.inflate(R.layout.bookmarks_layout, container, false);
        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);
        return bookmarksView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        loadBookmarks();
    }

    private void loadBookmarks()
    {
        bookmarksManager.loadBookmarksFromStorage(getContext(), new Runnable()
        {
            @Override
            public void run()
            {
                refreshAdapters();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume as well as in onActivityCreated, so the rows are rebuilt from
        // storage each time the fragment comes back.
        loadBookmarks();
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    //region infrastructure
    private void refreshAdapters()
    {
        List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList = new ArrayList<>();

        // Cleanup removes entries from the manager's list directly, and the list is written back
        // only when something was removed.
        boolean hasBookmarksCleaningHappened = performBookmarksCleanup();
        if(hasBookmarksCleaningHappened)
        {
            bookmarksManager.saveBookmarksData(getActivity());
        }

        // A header row is emitted whenever a bookmark's contentId differs from the previous one,
        // so bookmarks of one issue share a header only while they sit next to each other in the
        // list.
        String contentId = "";
        for(int index = 0; index < bookmarksManager.getBookmarksList().size(); index++)
        {
            Bookmark bookmark = bookmarksManager.getBookmarksList().get(index);
            BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter = new BookmarkItemView.BookmarkItemViewAdapter();
            Issue bookmarkIssue = this.genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            if(TextUtils.equals(contentId, bookmark.contentId))
            {
                bookmarkItemViewAdapter.isHeader      = false;
                bookmarkItemViewAdapter.thumbFilePath = getThumbFilePathAtIndex(bookmarkIssue.getLocalStoragePath(), bookmark.pageNumber);
                bookmarkItemViewAdapter.label = bookmark.label;
                // The label shows a one-based page number, while the thumbnail path keeps the
                // zero-based page.
                bookmarkItemViewAdapter.pageNumber = (bookmark.pageNumber + 1);
            }
            else
            {
                bookmarkItemViewAdapter.isHeader      = true;
                bookmarkItemViewAdapter.thumbFilePath = getThumbFilePathAtIndex(bookmarkIssue.getLocalStoragePath(),0);
                bookmarkItemViewAdapter.label         = bookmarkIssue.issueName;
                contentId = bookmark.contentId;
                // Stepping the index back makes the loop process the same bookmark again, now with
                // a matching contentId, so it also gets its own row after the header. For example,
                // two bookmarks of issue A produce header A, row A1 and row A2.
                index--;
            }

            bookmarkItemViewAdapterList.add(bookmarkItemViewAdapter);
        }
        bookmarksView.fillContentsGridViewWithData(bookmarkItemViewAdapterList);
    }

    private String getThumbFilePathAtIndex(String issueBaseFilePath, int index)
    {
        // For example, base "/data/issue" and page 3 give "/data/issue/thumbCache/3.bin";
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s/thumbCache/%d.bin", issueBaseFilePath, index);
    }

    /**
     * Removes each bookmark whose issue LocalStorageManager reports as not on storage, using the
     * iterator so the loop stays valid, and returns whether any bookmark was removed.
     */
    private boolean performBookmarksCleanup()
    {
        boolean hasBookmarkBeenRemoved = false;

        Iterator<Bookmark> bookmarkIterator = bookmarksManager.getBookmarksList().iterator();
        Bookmark bookmark;
        while(bookmarkIterator.hasNext())
        {
            bookmark     = bookmarkIterator.next();
            Issue issue = this.genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            if(!LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue))
            {
                bookmarkIterator.remove();
                hasBookmarkBeenRemoved = true;
            }
        }

        return hasBookmarkBeenRemoved;
    }
    //endregion
}

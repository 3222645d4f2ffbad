/*
 * Connects BookmarksMenuView to the shared BookmarksManager for the issue that is open in the
 * reader. The constructor registers the callback with the view and takes the ReaderDataHolder and
 * ReaderViewController singletons. configureBookmarksManager then loads stored bookmarks and fills
 * the view with those whose contentId matches the open issue. Adding or removing a bookmark
 * updates the manager, then the view, then saves to storage, and adding also sends an analytics
 * tag.
 */
package com.melvarex.reader;

import android.text.TextUtils;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Bookmark;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarksMenuViewController {

    private BookmarksMenuView bookmarksMenuView;
    private BookmarksManager bookmarksManager;
    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;

    /**
     * Sent as the code parameter of the add analytics tag; null until setIdForPublisher is called.
     */
    private String idForPublisher;

    public BookmarksMenuViewController(BookmarksMenuView bookmarksMenuView) {
        this.bookmarksMenuView = bookmarksMenuView;
        bookmarksManager = BookmarksManager.getBookmarksManager();
        bookmarksMenuView.setBookmarksMenuViewCallback(bookmarksMenuViewCallback);

        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        readerViewController = ReaderViewController.getReaderViewControllerInstance();
    }

    public void setIdForPublisher(String idForPublisher) {
        this.idForPublisher = idForPublisher;
    }

    private BookmarksMenuView.BookmarksMenuViewCallback bookmarksMenuViewCallback = new BookmarksMenuView.BookmarksMenuViewCallback() {
        @Override
        public void onAddBookmarkButtonClicked(String label) {
            // An empty label falls back to the localized new_bookmark string.
            if (Utils.isEmptyString(label)) {
                label = bookmarksMenuView.getContext().getString(R.string.new_bookmark);
            }

            int currentPageIndex = readerViewController.getCurrentPageIndex();
            // -1 means there is no current page, so nothing is added, saved or tagged.
            if (currentPageIndex == -1) {
                return;
            }

            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // Right-to-left issues store the page index counted from the other end: with 10
                // pages and current index 2, the bookmark gets 10 - 2 - 1 = 7.
                currentPageIndex = readerDataHolder.getDocumentPagesCount() - currentPageIndex - 1;
            }

            Bookmark bookmark = new Bookmark(readerDataHolder.getIssueContentId(), label, currentPageIndex);
            bookmarksManager.addBookmark(bookmark);
            bookmarksMenuView.addBookmarksViewAdapterToList(getBookmarkViewAdapter(bookmark));
            // Saved only after both the manager and the view are updated.
            bookmarksManager.saveBookmarksData(bookmarksMenuView.getContext());

            AnalyticTag tag = AnalyticTag.newInstance("favori_ajout\u00e9");
            tag.addParameter("code", idForPublisher);
            tag.addParameter("contentId", bookmark.contentId);
            tag.addParameter("page", Integer.toString( currentPageIndex));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }

        @Override
        public void onRemoveBookmarkButtonClicked(int position) {
            // The position is the view row index among this issue's bookmarks, in the manager's
            // order.
            bookmarksManager.getBookmarksList().remove(bookmarksManager.getBookmarksListForContentId(readerDataHolder.getIssueContentId()).get(position));
            // The view row is removed at the same position after the manager entry is removed,
            // then the change is saved.
            bookmarksMenuView.removeBookmarksViewAdapterAtIndex(position);
            bookmarksManager.saveBookmarksData(bookmarksMenuView.getContext());
        }
    };

    public void configureBookmarksManager() {
        bookmarksManager = BookmarksManager.getBookmarksManager();
        // The view is filled from inside the Runnable handed to loadBookmarksFromStorage.
        bookmarksManager.loadBookmarksFromStorage(bookmarksMenuView.getContext(), new Runnable() {
            @Override
            public void run() {
                fillBookmarkViewAdaptersFromModel();
            }
        });
    }

    private void fillBookmarkViewAdaptersFromModel() {
        List<ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList = new ArrayList<>();

        // Keeps the manager's order and takes only bookmarks of the open issue.
        for (Bookmark bookmark : bookmarksManager.getBookmarksList()) {
            if (TextUtils.equals(readerDataHolder.getIssueContentId(), bookmark.contentId)) {
                readerBookmarkViewAdapterList.add(getBookmarkViewAdapter(bookmark));
            }
        }

        bookmarksMenuView.fillViewWithData(readerBookmarkViewAdapterList);
    }

    private ReaderBookmarkItemView.ReaderBookmarkViewAdapter getBookmarkViewAdapter(Bookmark bookmark) {
        ReaderBookmarkItemView.ReaderBookmarkViewAdapter bookmarkViewAdapter = new ReaderBookmarkItemView.ReaderBookmarkViewAdapter();

        bookmarkViewAdapter.label = bookmark.label;
        bookmarkViewAdapter.pageNumber = bookmark.pageNumber;
        // The thumbnail is looked up with the stored page index, which is the converted one for
        // right-to-left issues.
        bookmarkViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber);

        return bookmarkViewAdapter;
    }
}

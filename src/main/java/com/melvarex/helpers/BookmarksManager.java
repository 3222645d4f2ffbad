/*
 * Keeps the app's bookmark list in memory in a lazily created singleton and persists it as an
 * encrypted JSON array. loadBookmarksFromStorage reads the file asynchronously, replaces the list
 * and sorts it by contentId, then runs the completion task. Adding, removing and clearing change
 * only memory until saveBookmarksData writes the whole list back. The file name depends on the
 * signed-in corporate account when session protection is on, so a change of account switches the
 * file used for loading and saving.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksManager {

    private static BookmarksManager bookmarksManager;

    /**
     * getBookmarksList hands out this same list, so any change a caller makes to it becomes part
     * of what is saved next.
     */
    private List<Bookmark> bookmarksList = new ArrayList<Bookmark>();

    private BookmarksManager() {
    }

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null)
            bookmarksManager = new BookmarksManager();
        return bookmarksManager;
    }

    /**
     * executeOnCompletion runs only when the file has content and parses as a JSON array. Empty
     * data or a JSONException returns without running it.
     */
    public void loadBookmarksFromStorage(Context context, final Runnable executeOnCompletion) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(
                context,
                getBookmarksFileName(),
                new ReadFileCallback() {
                    @Override
                    public void onReturnData(String fileData) {
                        try {
                            // With no stored data, the list already in memory is left unchanged.
                            if (Utils.isEmptyString(fileData))
                                return;
                            JSONArray bookmarksJSONArray = new JSONArray(fileData);
                            fillBookmarksListFromJSON(bookmarksJSONArray);
                            executeOnCompletion.run();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private String getBookmarksFileName() {
        CorporateData corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        CorporateData.CorporateAccount account = corporateData.getSignedInCorporateAccount();

        // The plain name is used when session protection is off or no account is signed in.
        // Otherwise the name gets an MD5 suffix of the lowercased login. So "User@x" and "user@x"
        // map to the same file.
        if (!corporateData.isSessionProtectionEnabled() || !account.isAccountSignedIn()) {
            return "bookmarks";
        }
        return String.format("bookmarks_%s", Utils.md5(account.getCorporateLogin().toLowerCase()));
    }

    public List<Bookmark> getBookmarksListForContentId(String contentId) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        for (Bookmark bookmark : bookmarksList) {
            // TextUtils.equals treats two nulls as equal, so a null contentId matches bookmarks
            // whose contentId is null.
            if (TextUtils.equals(contentId, bookmark.contentId)) {
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    public List<Bookmark> getBookmarksList() {
        return bookmarksList;
    }

    /**
     * The newest-first order holds only in memory, because a reload from storage sorts the list by
     * contentId.
     */
    public void addBookmark(Bookmark bookmark) {
        // New bookmarks go first, as the reader's list shows them.
        bookmarksList.add(0, bookmark);
    }

    public void removeBookmarkAtPosition(int position) {
        // The position counts in the list's current order. An index outside the list throws
        // IndexOutOfBoundsException.
        bookmarksList.remove(position);
    }

    public void clearAllBookmarks() {
        if (!bookmarksList.isEmpty())
            bookmarksList.clear();
    }

    private void fillBookmarksListFromJSON(JSONArray bookmarksJSONArray) {
        // Clearing first makes a reload replace the list instead of appending to it.
        if (!bookmarksList.isEmpty())
            bookmarksList.clear();
        try {
            // If row i fails to parse, the rows before it stay in the list, and they stay unsorted
            // because the sort is skipped.
            for (int i = 0; i < bookmarksJSONArray.length(); i++) {
                JSONObject rowJSONObject = bookmarksJSONArray.getJSONObject(i);
                Bookmark bookmark = new Bookmark();
                bookmark.fillObjectFromJSON(rowJSONObject);
                bookmarksList.add(bookmark);
            }
            /*Sort the bookmarks list on alphabetical contentId order*/
            Collections.sort(bookmarksList, new Comparator<Bookmark>(){
                public int compare(Bookmark b1, Bookmark b2) {
                    // String.compareTo compares UTF-16 code units, so the order is case-sensitive:
                    // "Zeta" comes before "alpha".
                    return b1.contentId.compareTo(b2.contentId);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveBookmarksData(Context context) {
        // The JSON is built on the calling thread and only the write is asynchronous. No
        // completion callback is given, and the file name is resolved at save time.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context,
                getBookmarksFileName(), storeBookmarksListToJSONObject().toString(), null);
    }

    private JSONArray storeBookmarksListToJSONObject() {
        JSONArray bookmarksArray = new JSONArray();
        for (Bookmark bookmark : bookmarksList) {
            // The array keeps the list's current order.
            JSONObject bookmarkObject = bookmark.parseToJSON();
            bookmarksArray.put(bookmarkObject);
        }
        return bookmarksArray;
    }

}

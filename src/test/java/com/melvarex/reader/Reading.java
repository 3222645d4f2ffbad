package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.DownloadManagerTest;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.view.ReaderPageLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.phone.Phone;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the reader tests do as a user: get an issue from the home screen into the reader, touch its pages. */
public final class Reading {

    private Reading() {
    }

    /**
     * From the home screen: opens the issue's details, downloads it with the given button, then
     * taps that button again to read it, accepting the preview's notice when one shows.
     */
    static ReaderActivity downloadAndRead(String issueName, int buttonId) {
        MainActivity main = Phone.launchToHomeScreen();
        Phone.tap(findText(main.getWindow().getDecorView(), issueName));
        // Robolectric only records the started details activity, so it is built here from the
        // recorded intent.
        Intent detailsIntent = Phone.waitFor(() -> shadowOf(main).getNextStartedActivity(), 5_000);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, detailsIntent).setup().get();
        Phone.tap(details.findViewById(buttonId));
        // The details intent's "contentId" extra names the issue whose download is awaited.
        String contentId = detailsIntent.getStringExtra("contentId");
        // The second tap must come after the issue is stored, or the same button would still act
        // as a download.
        DownloadManagerTest.waitUntilStored(GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId));
        Phone.tap(details.findViewById(buttonId));
        Intent readerIntent = Phone.waitFor(() -> {
            // A preview shows its notice as an AlertDialog. Its positive button is tapped on any
            // poll where it shows, and the reader intent follows.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                Phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            }
            return shadowOf(details).getNextStartedActivity();
        }, 10_000);
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
    }

    /** The page the reader shows, null before one shows. */
    public static ReaderPageLayout shownPageLayout(ReaderActivity reader) {
        ViewGroup container = reader.findViewById(R.id.reader_view_container);
        // The container is empty before the first page. After that its first child is the
        // DocumentReaderView.
        return container.getChildCount() == 0 ? null : ((DocumentReaderView) container.getChildAt(0)).getDisplayedPage();
    }

    /** The index of the page the reader shows, -1 before one shows. */
    static int shownPage(ReaderActivity reader) {
        ReaderPageLayout page = shownPageLayout(reader);
        return page == null ? -1 : page.getPageView().getPage();
    }

    /** A finger's tap at (x, y) of a view. */
    static void tapAt(View view, float x, float y) {
        touch(view, x, y, SystemClock.uptimeMillis());
    }

    /** Two quick taps at the centre of a view. */
    static void doubleTap(View view) {
        // The second tap's down comes 100 ms after the first, within the platform's double-tap
        // timeout.
        long downTime = SystemClock.uptimeMillis();
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, downTime);
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, downTime + 100);
    }

    private static void touch(View view, float x, float y, long downTime) {
        int[] location = new int[2];
        // Events are sent to the root view in window coordinates, so the view's position in the
        // window is added to x and y.
        view.getLocationInWindow(location);
        View root = view.getRootView();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, location[0] + x, location[1] + y, 0);
        // The up comes 30 ms after the down, so the touch is a tap rather than a long press.
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 30, MotionEvent.ACTION_UP, location[0] + x, location[1] + y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        // Events from obtain are given back once dispatched.
        down.recycle();
        up.recycle();
    }

    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(view, texts);
        return texts;
    }

    /**
     * Depth-first search that returns the first match, or null when there is none.
     */
    static View findText(View view, String text) {
        // Only a shown TextView matches. contentEquals compares the text as a CharSequence, styled
        // or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

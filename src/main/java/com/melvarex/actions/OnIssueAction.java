package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;

/**
 * Handles a tap on an issue cover in a list: an issue stored on the device is opened in the
 * reader, fully when owned or as a preview otherwise; any other issue shows its details screen,
 * where it can be bought, previewed or downloaded.
 */
public class OnIssueAction extends ContextWrapper {

    public OnIssueAction(Context context) {
        super(context);
    }

    public void actionPerformedOnCover(Issue issue) {
        // Being on storage is the only test here; ownership is not checked at this point.
        if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
            // ReadIssueAction decides between full read and preview, and ignores issues still
            // downloading.
            new ReadIssueAction(getBaseContext()).execute(issue);
        } else {
            // The details screen receives only the contentId, not this Issue object.
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            action.addParameter("contentId", issue.contentId);
            // getBaseContext is the context given to the constructor.
            UIActionManager.performUIAction(getBaseContext(), action);
        }
    }
}

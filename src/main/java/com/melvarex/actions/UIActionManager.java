/*
 * Carries out a UIAction by its type: it opens dialog fragments, starts activities, opens URLs in
 * the browser or in a web view, composes an email, or hands purchase and cache-reset work to the
 * worker fragment. Parameters come from the action's map under fixed keys such as action_url,
 * contentId, rubricId, articleId and productId. The fragment cases cast the context to
 * AppCompatActivity, so they need an activity context. A null context makes the whole call do
 * nothing.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.FullscreenWebFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.List;

public class UIActionManager {

    public static void performUIAction(Context context, UIAction uiAction) {

        if(context == null){
            return;
        }

        // The four types without a case here, OPEN_SUPPORT_VIEW, OPEN_CREDITS_VIEW,
        // OPEN_LIBRARY_VIEW and RESTORE_PURCHASES, reach the default branch and do nothing.
        switch (uiAction.getActionType()) {
            case OPEN_STORE_SUBSCRIPTION:
                StoreSubscriptionFragment storeSubscriptionFragment = new StoreSubscriptionFragment();
                // The delegate is attached only when the context implements
                // DialogFragmentDelegate, but the cast below still requires an AppCompatActivity.
                if (context instanceof DialogFragmentDelegate) {
                    storeSubscriptionFragment.setDialogFragmentDelegate((DialogFragmentDelegate) context);
                }
                storeSubscriptionFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "store_subscription_fragment");
                break;

            case OPEN_EDITOR_SUBSCRIPTION:
                EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
                // Editor subscription, corporate sign-in, settings and bookmarks all follow one
                // pattern: the content fragment becomes the child of a new FullscreenFragment with
                // a title string, and the wrapper is shown under its own tag.
                FullscreenFragment fullscreenFragment = new FullscreenFragment();
                fullscreenFragment.setChildFragment(editorSubscriptionFragment, context.getString(R.string.editor_subscription_screen_title));
                fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "editor_subscription_fragment");
                break;

            case OPEN_CORPORATE_SIGN_IN:
                CorporateAccountFragment corporateAccountFragment = new CorporateAccountFragment();
                FullscreenFragment corporateAccountFullscreenFragment = new FullscreenFragment();
                corporateAccountFullscreenFragment.setChildFragment(corporateAccountFragment, context.getString(R.string.corpo_connection_screen_title));
                corporateAccountFullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "corporate_connection_fragment");
                break;

            case OPEN_SEARCH_VIEW:
                Intent searchIntent = new Intent(context, SearchActivity.class);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(searchIntent);
                break;

            case OPEN_WEB_PAGE_EXTERNALLY:
                String url = uiAction.getParameterValue("action_url");
                Utils.openWebPageInBrowser(context, url);
                break;

            case OPEN_WEB_PAGE_INTERNALLY:
                openWebPageInWebView((AppCompatActivity) context, uiAction);
                break;

            case OPEN_SETTINGS_VIEW:
                SettingsFragment settingsFragment = new SettingsFragment();
                FullscreenFragment fullscreenSettingsFragment = new FullscreenFragment();
                fullscreenSettingsFragment.setChildFragment(settingsFragment, context.getString(R.string.settings_screen_title));
                fullscreenSettingsFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "settings_fragment");
                break;

            case OPEN_ISSUE_VIEW:
                Intent issueIntent = new Intent(context, IssueDetailsActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if an IssueDetailsActivity is already in the task,
                // the activities above it are closed rather than another one being stacked on top.
                issueIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String contentId = uiAction.getParameterValue("contentId");
                issueIntent.putExtra("contentId", contentId);
                context.startActivity(issueIntent);
                break;

            case OPEN_RUBRIC_VIEW:
                Intent contentsList = new Intent(context, ContentsListActivity.class);
                contentsList.putExtra("rubricId", uiAction.getParameterValue("rubricId"));
                context.startActivity(contentsList);
                break;

            case OPEN_BOOKMARKS_VIEW:
                BookmarksFragment bookmarksFragment = new BookmarksFragment();
                FullscreenFragment bookmarksFullscreenFragment = new FullscreenFragment();
                bookmarksFullscreenFragment.setChildFragment(bookmarksFragment, context.getString(R.string.bookmarks));
                bookmarksFullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "bookmarks_fragment");
                break;

            case OPEN_APPLICATION:
                String actionStoreUrl = uiAction.getParameterValue("action_store_url");
                Utils.openWebPageInBrowser(context, actionStoreUrl);
                break;

            case SEND_MAIL:
                sendMail(context, uiAction);
                break;

            case RESET_DATA:
                WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
                break;

            case PURCHASE_ARTICLE:
                String articleId = uiAction.getParameterValue("articleId");
                String productId = uiAction.getParameterValue("productId");
                // Articles are bought as consumable items, keyed by the article id and product id
                // from the parameters.
                WorkerFragment.getWorkerFragment().purchaseItem(articleId, productId, PurchaseItemType.CONSUMABLE);
                break;

            case NONE:
            default:
                //Do nothing
                break;
        }
    }

    /**
     * Reuses the web fragment already shown under the tag web_fragment if there is one. Otherwise
     * it creates and shows a new one from the fullscreen_fragment value, the identifier, the URL
     * and the HTML data.
     */
    private static void openWebPageInWebView(AppCompatActivity context, UIAction uiAction) {
        String url = uiAction.getParameterValue("action_url");
        String htmlData = uiAction.getParameterValue("html_data");
        String identifierActionType = uiAction.getParameterValue("action_identifier");
        String sharedUrl = uiAction.getParameterValue("action_shared_url");

        Fragment fullscreenWebFragment = context.getSupportFragmentManager().findFragmentByTag("web_fragment");
        boolean createFragment = fullscreenWebFragment == null;

        if (createFragment) {
            FullscreenWebFragment newFragment = FullscreenWebFragment.newInstance(uiAction.getParameterValue("fullscreen_fragment"),
                    identifierActionType,
                    url,
                    htmlData);

            if (context instanceof DialogFragmentDelegate) {
                newFragment.setDialogFragmentDelegate((DialogFragmentDelegate) context);
            }
            newFragment.setSharedURL(sharedUrl);
            newFragment.show(context.getSupportFragmentManager(), "web_fragment");

        } else {
            // On reuse only one content source is applied: a non-empty identifier takes priority
            // over the URL, and the URL over the HTML data.
            FullscreenWebFragment webFragment = ((FullscreenWebFragment) fullscreenWebFragment);
            if (!Utils.isEmptyString(identifierActionType)) {
                //Check for Authentication: MCI/RVF Search
                if (TextUtils.equals(identifierActionType, "rvfSearch") || TextUtils.equals(identifierActionType, "mciSearch")) {
                    List<ProtectedUrl> protectedUrlList = GenericMagDataHolder.getSharedInstance().getProtectedUrlList();
                    // Each protected URL overwrites the one before it, so the last entry's base
                    // URL is the one loaded; an empty list leaves the URL unchanged.
                    for (ProtectedUrl protectedUrl : protectedUrlList) {
                        webFragment.setURL(protectedUrl.getBaseURL());
                        webFragment.setIdentifier(identifierActionType);
                    }
                }
            } else if (!Utils.isEmptyString(url)) {
                webFragment.setURL(url);
            } else {
                webFragment.setHTMLData(htmlData);
            }

            // The shared URL and the reload are applied on every reuse, whichever branch ran
            // above.
            webFragment.setSharedURL(sharedUrl);
            webFragment.loadWebView();
        }
    }

    /**
     * Prepares an email to the mail address referenced in the parameter map of the uiAction
     */
    private static void sendMail(Context context, UIAction uiAction) {
        //Create Intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");

        //Add recipient
        String to_email = uiAction.getParameterValue("to");
        // No recipient is set when the "to" parameter is missing or empty, and the mail then opens
        // with only the subject filled in.
        if(!Utils.isEmptyString(to_email)){
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to_email});
        }

        // The subject is formatted with the application name, which is read from a different R
        // class than the other strings.
        String email_subject = context.getString(R.string.email_subject, context.getString(com.melvarex.fcad.R.string.app_name));
        intent.putExtra(Intent.EXTRA_SUBJECT, email_subject);

        try {
            String email_title = context.getString(R.string.choose_email_client);
            context.startActivity(Intent.createChooser(intent, email_title));
        } catch (ActivityNotFoundException ex) {
            // When no app can take the chooser intent, a long toast is shown instead of letting
            // the exception propagate.
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }
}

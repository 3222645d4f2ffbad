/*
 * Describes one user-interface action as a type plus a map of string parameters, which
 * UIActionManager reads by key to decide what to open. getName maps most types to a fixed action
 * name string.
 */
package com.melvarex.actions;

import java.util.HashMap;
import java.util.Map;

public class UIAction {

    private UIActionType actionType;
    /**
     * Public and mutable, so callers can read or change it directly as well as through
     * addParameter and getParameterValue. Adding a key that already exists replaces its value.
     */
    public Map<String, String> parameters;

    public UIAction(UIActionType actionType) {
        this.actionType = actionType;
        this.parameters = new HashMap<>();
    }

    public UIActionType getActionType() {
        return actionType;
    }

    public void addParameter(String parameterId, String parameterValue) {
        this.parameters.put(parameterId, parameterValue);
    }

    /**
     * Returns null for a key that was never added, and callers such as the web page cases pass
     * that null on as it is.
     */
    public String getParameterValue(String parameterId) {
        return this.parameters.get(parameterId);
    }

    /**
     * The types range from opening screens to purchase, mail and data reset; UIActionManager
     * treats NONE as no action.
     */
    public enum UIActionType {
        OPEN_STORE_SUBSCRIPTION,
        OPEN_EDITOR_SUBSCRIPTION,
        OPEN_CORPORATE_SIGN_IN,
        OPEN_SEARCH_VIEW,
        OPEN_WEB_PAGE_EXTERNALLY,
        OPEN_WEB_PAGE_INTERNALLY,
        OPEN_SETTINGS_VIEW,
        OPEN_SUPPORT_VIEW,
        OPEN_CREDITS_VIEW,
        OPEN_ISSUE_VIEW,
        OPEN_RUBRIC_VIEW,
        OPEN_LIBRARY_VIEW,
        OPEN_BOOKMARKS_VIEW,
        OPEN_APPLICATION,
        RESTORE_PURCHASES,
        SEND_MAIL,
        RESET_DATA,
        PURCHASE_ARTICLE,
        NONE;


        /**
         * Returns null for NONE, which has no case. Each other type maps to one name, and in some
         * names a trailing question mark is part of the returned string.
         */
        public static String getName(UIActionType uiActionType) {
            String actionName = null;

            // A null type makes this switch throw a NullPointerException.
            switch (uiActionType) {
                case OPEN_STORE_SUBSCRIPTION:
                    actionName = "open_store_subscriptions_view";
                    break;
                case OPEN_EDITOR_SUBSCRIPTION:
                    actionName = "open_editor_subscription_view";
                    break;
                case OPEN_SEARCH_VIEW:
                    actionName = "open_search_view";
                    break;
                case OPEN_WEB_PAGE_EXTERNALLY:
                    actionName = "open_webview_outside?";
                    break;
                case OPEN_WEB_PAGE_INTERNALLY:
                    actionName = "open_webview_inside?";
                    break;
                case OPEN_SETTINGS_VIEW:
                    actionName = "open_settings_view";
                    break;
                case OPEN_SUPPORT_VIEW:
                    actionName = "open_support_view?";
                    break;
                case OPEN_CREDITS_VIEW:
                    actionName = "open_credits_view";
                    break;
                case OPEN_ISSUE_VIEW:
                    actionName = "open_issue_details_view?";
                    break;
                case OPEN_RUBRIC_VIEW:
                    actionName = "open_rubric_view?";
                    break;
                case OPEN_LIBRARY_VIEW:
                    actionName = "open_downloads_view";
                    break;
                case OPEN_BOOKMARKS_VIEW:
                    actionName = "open_bookmarks_view";
                    break;
                case OPEN_APPLICATION:
                    actionName = "open_store_app?";
                    break;
                case OPEN_CORPORATE_SIGN_IN:
                    actionName = "open_corporate_sign_in_view?";
                    break;
                case SEND_MAIL:
                    actionName = "send_mail?";
                    break;
                case RESTORE_PURCHASES:
                    actionName = "restore_purchases";
                    break;
                case RESET_DATA:
                    actionName = "clean_fetch_content";
                    break;
                case PURCHASE_ARTICLE:
                    actionName = "buy_article?";
                    break;
            }

            return actionName;
        }
    }

}

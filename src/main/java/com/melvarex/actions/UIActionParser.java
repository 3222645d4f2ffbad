package com.melvarex.actions;

public class UIActionParser {

    /**
     * Matching uses contains, not equality, so the name may sit anywhere in the string and be
     * followed by parameters. When a string holds the names of two types, the earlier check in
     * this chain wins, so reordering the branches can change results. A null argument throws
     * NullPointerException at the first replace.
     */
    public static UIAction parseUIAction(String uriString) {
        UIAction uiAction;

        // replace removes every occurrence of the prefix, not only a leading one. A string without
        // the prefix is matched unchanged.
        String url = uriString.replace("mozzo://", "");

        if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SEARCH_VIEW))){
            uiAction = new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_APPLICATION))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_APPLICATION);
            appActionParameters(url, UIAction.UIActionType.OPEN_APPLICATION, uiAction);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            appActionParameters(url, UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY, uiAction);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
            appActionParameters(url, UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY, uiAction);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SETTINGS_VIEW))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SUPPORT_VIEW))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_SUPPORT_VIEW);
            appActionParameters(url, UIAction.UIActionType.OPEN_SUPPORT_VIEW, uiAction);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CREDITS_VIEW))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_CREDITS_VIEW);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN))) {
            uiAction = new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN);
            appActionParameters(url, UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN, uiAction);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.SEND_MAIL))) {
            uiAction = new UIAction(UIAction.UIActionType.SEND_MAIL);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESTORE_PURCHASES))) {
            uiAction = new UIAction(UIAction.UIActionType.RESTORE_PURCHASES);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESET_DATA))) {
            uiAction = new UIAction(UIAction.UIActionType.RESET_DATA);
        }
        else if (url.contains(UIAction.UIActionType.getName(UIAction.UIActionType.PURCHASE_ARTICLE))) {
            uiAction = new UIAction(UIAction.UIActionType.PURCHASE_ARTICLE);
            appActionParameters(url, UIAction.UIActionType.PURCHASE_ARTICLE, uiAction);
        }
        else {
            // Reached when no type name occurs in the string, which includes the empty string.
            uiAction = new UIAction(UIAction.UIActionType.NONE);
        }

        return uiAction;
    }

    /**
     * Removes every occurrence of the type's name, splits what remains on the two-character
     * separator '||', and maps each piece to a parameter key by its prefix. The pipes are escaped
     * because split takes a regex. Example with name N: 'N||identifier=abc||to=x' becomes
     * '||identifier=abc||to=x', which splits into '', 'identifier=abc' and 'to=x', giving
     * action_identifier=abc and to=x. The empty piece and any piece with an unknown prefix are
     * ignored, and a key that appears twice calls addParameter twice.
     */
    private static void appActionParameters(String url, UIAction.UIActionType uiActionType, UIAction uiAction) {
        String[] params = url.replace(UIAction.UIActionType.getName(uiActionType), "").split("\\|\\|");
        for (String param : params) {
            // identifier, url and storeUrl are stored under action_-prefixed keys; the other
            // prefixes keep their own names as keys.
            if (param.startsWith("identifier=")) {
                uiAction.addParameter("action_identifier", param.replace("identifier=", ""));
            }
            else if (param.startsWith("url=")) {
                uiAction.addParameter("action_url", param.replace("url=", ""));
            }
            else if (param.startsWith("storeUrl=")) {
                uiAction.addParameter("action_store_url", param.replace("storeUrl=", ""));
            }
            else if (param.startsWith("contentId=")) {
                uiAction.addParameter("contentId", param.replace("contentId=", ""));
            }
            else if (param.startsWith("rubricId=")) {
                uiAction.addParameter("rubricId", param.replace("rubricId=", ""));
            }
            else if (param.startsWith("productId=")) {
                uiAction.addParameter("productId", param.replace("productId=", ""));
            }
            else if (param.startsWith("articleId=")) {
                uiAction.addParameter("articleId", param.replace("articleId=", ""));
            }
            else if (param.startsWith("to=")) {
                uiAction.addParameter("to", param.replace("to=", ""));
            }
        }
    }
}

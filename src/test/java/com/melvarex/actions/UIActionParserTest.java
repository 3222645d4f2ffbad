package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The mozzo:// action strings that server content uses to drive navigation. */
public class UIActionParserTest {

    @Test
    public void parsesTypeAndParameters() {
        UIAction action = UIActionParser.parseUIAction("mozzo://open_webview_inside?url=http://a.b/c||to=x");
        assertEquals(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY, action.getActionType());
        // The url parameter comes back under the name action_url, with its own :// and slashes
        // intact.
        assertEquals("http://a.b/c", action.getParameterValue("action_url"));
        assertEquals("x", action.getParameterValue("to"));

        UIAction buy = UIActionParser.parseUIAction("mozzo://buy_article?articleId=42||productId=p1");
        assertEquals(UIAction.UIActionType.PURCHASE_ARTICLE, buy.getActionType());
        assertEquals("42", buy.getParameterValue("articleId"));
        assertEquals("p1", buy.getParameterValue("productId"));
    }

    @Test
    public void resetDataAndUnknownActions() {
        // An action with no ? part at all still parses.
        assertEquals(UIAction.UIActionType.RESET_DATA, UIActionParser.parseUIAction("mozzo://clean_fetch_content").getActionType());
        UIAction none = UIActionParser.parseUIAction("mozzo://something_else?url=x");
        assertEquals(UIAction.UIActionType.NONE, none.getActionType());
        // An unknown action keeps no parameters, not even one that a known action would rename.
        assertNull(none.getParameterValue("action_url"));
    }
}

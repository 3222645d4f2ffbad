/*
 * Opens a selected RSS article as an internal web page. With no offline link, it passes the
 * article URL. Otherwise ArticleLoader downloads the file, or the cached copy is read on failure,
 * and the HTML is read in the background and passed as data. Ownership reported by
 * SecureDataHandler decides both which link is fetched and whether the content is decrypted. The
 * last article handled is kept so that callers can open it again later.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.ArticleLoader;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssArticle;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.io.File;
import java.io.IOException;

public class RssArticleHandler extends ContextWrapper
{
    private SecureDataHandler secureDataHandler;
    private ArticleLoader articleLoader;
    /**
     * The last article passed to processSelectedRssArticle; getArticleLink and the loader callback
     * read it, so it must be set before they run.
     */
    private RssArticle rssArticle;

    public RssArticleHandler(Context base)
    {
        super(base);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        articleLoader = new ArticleLoader();
    }

    public void processSelectedRssArticle(RssArticle rssArticle)
    {
        if (rssArticle == null)
        {
            return;
        }

        // Stored before branching because both paths, including the asynchronous callbacks, read
        // it later.
        this.rssArticle = rssArticle;

        // The URL path is taken only when both the free and the paid link are empty.
        if (Utils.isEmptyString(rssArticle.articleFreeLink) && Utils.isEmptyString(rssArticle.articlePaidLink))
        {
            // if we don't have an article link to handle the offline view case we always open the article URL inside a WebFragment
            performUIActionWithParam("action_url", rssArticle.articleLink);
        } else
        {
            processOfflineCapableArticle();
        }
    }

    public RssArticle getRssArticle()
    {
        return rssArticle;
    }

    /**
     * Looks for the "web_fragment" tag in the base context's fragment manager; the base context
     * must be an AppCompatActivity or the cast fails.
     */
    public boolean isArticleDisplayed()
    {
        return ((AppCompatActivity) getBaseContext()).getSupportFragmentManager().findFragmentByTag("web_fragment") != null;
    }

    /**
     * The paid link is used only when it is non-empty and owned. Otherwise the free link is used,
     * which may itself be empty. Example: a paid link that is not owned yields the free link.
     */
    public String getArticleLink()
    {
        if (!Utils.isEmptyString(rssArticle.articlePaidLink) && secureDataHandler.isArticleOwned(rssArticle))
        {
            return rssArticle.articlePaidLink;
        }

        return rssArticle.articleFreeLink;
    }

    private ArticleLoader.ArticleLoaderCallback articleLoaderCallback = new ArticleLoader.ArticleLoaderCallback()
    {
        @Override
        public void onArticleLoaded(String filePath)
        {
            processArticleInFilePath(filePath);
        }

        @Override
        public void onArticleLoadFailed()
        {
            // if loading fails we try the locally cached copy of the article
            processArticleInFilePath(new File(AppParameters.RSS_FILES_PATH, URLUtil.guessFileName(getArticleLink(), null, null)).getPath());
        }

        private void processArticleInFilePath(final String filePath)
        {
            // reads the cached article file in the background and decodes it when required
            Utils.executeTask(RssArticleHandler.this, new TaskDelegate()
            {
                @Override
                public String executeAsynchronously()
                {
                    // Stays empty when the read fails, so a blank page is opened rather than none.
                    String fileContent = "";

                    try
                    {
                        fileContent = GenericFileUtils.readFileFromExternalStorage(filePath);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // Uses the same condition as getArticleLink, so decryption is applied only
                    // when the paid file was the one fetched.
                    boolean isArticleOwned = secureDataHandler.isArticleOwned(rssArticle);

                    // the content of an owned paid article is decoded and decrypted before display
                    if (!Utils.isEmptyString(rssArticle.articlePaidLink) && isArticleOwned)
                    {
                        fileContent = GenericFileUtils.decodeAndDecryptText(fileContent);
                    }
                    return fileContent;
                }

                @Override
                public void executeOnCompletion(String fileContent)
                {
                    // show the html data in a web page
                    performUIActionWithParam("html_data", fileContent);
                }
            });
        }
    };

    private void processOfflineCapableArticle()
    {
        // The callback is set before loading starts so that the result is delivered to it.
        articleLoader.setArticleLoaderCallback(articleLoaderCallback);
        articleLoader.loadFileAtUrl(getArticleLink(), AppParameters.RSS_FILES_PATH);
    }

    private void performUIActionWithParam(String paramType, String paramValue)
    {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        // Every page is titled with the feed string and always shares the article's original link,
        // whichever link or content was loaded.
        uiAction.addParameter("fullscreen_fragment", getString(R.string.rss_feed));
        uiAction.addParameter(paramType, paramValue);
        uiAction.addParameter("action_shared_url", rssArticle.articleLink);
        UIActionManager.performUIAction(getBaseContext(), uiAction);
    }
}

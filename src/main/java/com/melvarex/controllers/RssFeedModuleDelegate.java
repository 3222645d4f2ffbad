/*
 * Drives one overview-screen RssFeedView for a single feed URL. It configures the view, loads the
 * feed with its own RssFeedHelper, turns the articles into item adapters, and sends taps to
 * RssArticleHandler. It does not subscribe to the EventBus, so its owner must forward load and
 * unlock events through the handle methods. The view's tag holds the feed URL and is used to match
 * those events.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.RssArticle;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.overview.RssFeedView;
import com.pelrilin.kabibi.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class RssFeedModuleDelegate extends ContextWrapper
{
    private RssFeedView rssFeedView;
    private RssFeedHelper rssFeedHelper;
    private RssArticleHandler rssArticleHandler;

    private RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback()
    {
        @Override
        public void onPlusButtonClicked(String feedURL)
        {
            ((MainActivity) getBaseContext()).showRssFragment();
        }

        @Override
        public void onItemClickedAtIndex(int index)
        {
            // The index points into the helper's current list, in the same order the item adapters
            // were built.
            RssArticle rssArticle = rssFeedHelper.getRssArticleList().get(index);
            rssArticleHandler.processSelectedRssArticle(rssArticle);
        }
    };

    /**
     * The context is taken from the view; the plus button casts it to MainActivity, and
     * isArticleDisplayed needs an AppCompatActivity.
     */
    public RssFeedModuleDelegate(RssFeedView rssFeedView)
    {
        super(rssFeedView.getContext());

        this.rssFeedView = rssFeedView;

        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    /**
     * Can rebind the delegate to another view; the tag is set to the feed URL before loading so
     * that the resulting event matches.
     */
    public void configureRSSFeedView(RssFeedView rssFeedView, RssFeedEntry rssFeedEntry)
    {
        this.rssFeedView = rssFeedView;
        this.rssFeedView.setTitle(rssFeedEntry.title);
        this.rssFeedView.setTag(rssFeedEntry.feedURL);
        this.rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        rssFeedHelper.loadRssFeed(rssFeedEntry.feedURL);
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent)
    {
        // The view's tag must already be set by configureRSSFeedView; events for other feed URLs
        // are ignored.
        if (TextUtils.equals(rssFeedView.getTag().toString(), rssFeedLoadedEvent.getTag()))
        {
            refreshRssArticlesAdapters();
        }

    }

    public void handleUnlockContentEvent()
    {
        refreshRssArticlesAdapters();

        // After a purchase, an open article is processed again so that it switches to the owned
        // content.
        if (rssArticleHandler.isArticleDisplayed())
        {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssArticle());
        }
    }

    public void refreshRssArticlesAdapters()
    {
        List<RssArticle> rssArticleList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemView.RssFeedItemViewAdapter> rssFeedItemViewAdapterList = new ArrayList<>();

        for (RssArticle rssArticle : rssArticleList)
        {
            RssFeedItemView.RssFeedItemViewAdapter rssFeedItemViewAdapter = new RssFeedItemView.RssFeedItemViewAdapter();
            rssFeedItemViewAdapter.title = rssArticle.title;
            rssFeedItemViewAdapter.imageUrl = rssArticle.imageLink;
            // Uses the same lock rule as the list screen: a paid link that is not owned shows the
            // lock.
            rssFeedItemViewAdapter.isLockerVisible = !Utils.isEmptyString(rssArticle.articlePaidLink) && !SecureDataHandler.getSecureDataHandler().isArticleOwned(rssArticle);
            rssFeedItemViewAdapter.time = rssFeedHelper.getElapsedTimeFormatted(rssArticle.publishedOn);

            rssFeedItemViewAdapterList.add(rssFeedItemViewAdapter);
        }

        // An empty article list leaves the view's previous items in place instead of clearing
        // them.
        if (!rssFeedItemViewAdapterList.isEmpty())
        {
            rssFeedView.setFeedItemViewAdapterList(rssFeedItemViewAdapterList);
        }
    }
}

/*
 * Lists the articles of one named RSS feed, which may draw from several URLs, in an RssFeedView.
 * The title comes from the arguments, the URLs from the shared holder, and RssFeedHelper loads
 * them. A matching RssFeedLoadedEvent stops the spinner and rebuilds the rows when the data
 * changed. Taps and unlock events are forwarded to RssArticleHandler. The fragment is registered
 * on the EventBus from onCreate to onDestroy.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.RssArticle;
import com.melvarex.model.RssFeed;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssFeedArticleView;
import com.melvarex.views.rss.RssFeedView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssFeedListFragment extends Fragment
{
    /**
     * The URLs of this feed; load events are matched against them because other listeners share
     * the bus.
     */
    private List<String> feedURList;
    /**
     * Copy of the helper's articles in display order; click indices from the view index into it.
     */
    private List<RssArticle> rssArticleList;
    private String feedTitle;

    private RssFeedHelper rssFeedHelper;
    private RssArticleHandler rssArticleHandler;

    private RssFeedView rssFeedView;

    /**
     * The title is stored in the arguments so it is still available when the system recreates the
     * fragment; onCreate reads it under "title".
     */
    public static RssFeedListFragment newInstance(String feedTitle)
    {
        RssFeedListFragment fragment = new RssFeedListFragment();

        Bundle args = new Bundle();
        args.putString("title", feedTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        feedURList = new ArrayList<>();
        rssArticleList = new ArrayList<>();
        feedTitle = getArguments().getString("title");

        // Built on the activity so that isArticleDisplayed searches the activity's fragment
        // manager for the web page.
        rssArticleHandler = new RssArticleHandler(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rss_feed_list_layout, container, false);
        rssFeedView = view.findViewById(R.id.rss_feed_view);
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Cleared first so that a second onActivityCreated does not add the URLs twice.
        if (!feedURList.isEmpty())
        {
            feedURList.clear();
        }

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The feed must exist for this title, because its URLs are read without a check.
        RssFeed rssFeed = genericMagDataHolder.getRssFeedByTitle(feedTitle);

        feedURList.addAll(rssFeed.getFeedUrls());

        rssFeedHelper = new RssFeedHelper(getActivity());
        rssFeedHelper.loadRssFeeds(feedURList);

        // The spinner stays on until the first load event for one of this feed's URLs arrives.
        rssFeedView.setListRefreshing(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent)
    {
        // Events for other URLs are ignored entirely, including the spinner.
        if (!feedURList.contains(rssFeedLoadedEvent.getTag()))
        {
            return;
        }

        rssFeedView.setListRefreshing(false);

        // A load with unchanged data only stops the spinner.
        if (!rssFeedLoadedEvent.areDataUpdated())
        {
            return;
        }

        refreshAdapters();
    }

    /**
     * Rebuilds the rows from the helper's current articles. The lock icon shows when a paid link
     * exists and the article is not owned. Example: a paid article that has not been bought shows
     * a lock, and after an unlock event the rebuild hides it.
     */
    private void refreshAdapters()
    {
        if (!rssArticleList.isEmpty())
        {
            rssArticleList.clear();
        }

        rssArticleList.addAll(rssFeedHelper.getRssArticleList());

        List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdapterList = new ArrayList<>();

        for (RssArticle rssArticle : rssArticleList)
        {
            RssFeedArticleView.RssFeedArticleViewAdapter rssFeedArticleViewAdapter = new RssFeedArticleView.RssFeedArticleViewAdapter();
            rssFeedArticleViewAdapter.title = rssArticle.title;
            rssFeedArticleViewAdapter.description = rssArticle.description;
            rssFeedArticleViewAdapter.imageUrl = rssArticle.imageLink;
            rssFeedArticleViewAdapter.isLockerVisible = !Utils.isEmptyString(rssArticle.articlePaidLink) && !SecureDataHandler.getSecureDataHandler().isArticleOwned(rssArticle);
            rssFeedArticleViewAdapter.time = rssFeedHelper.getElapsedTimeFormatted(rssArticle.publishedOn);
            rssFeedArticleViewAdapterList.add(rssFeedArticleViewAdapter);
        }

        rssFeedView.updateAdaptersWithData(rssFeedArticleViewAdapterList);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent)
    {
        // Locks are recomputed after a purchase; if the web page is open, the current article is
        // processed again so that the page shows the owned content.
        refreshAdapters();

        if (rssArticleHandler.isArticleDisplayed())
        {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssArticle());
        }
    }

    private RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback()
    {
        @Override
        public void onListRefreshed()
        {
            // A pull to refresh reloads the feeds; the next matching load event turns the spinner
            // off.
            rssFeedHelper.refreshRssFeeds();
        }

        @Override
        public void onItemClickedAtIndex(int index)
        {
            // The index maps into rssArticleList, which holds the same order the rows were built
            // from.
            rssArticleHandler.processSelectedRssArticle(rssArticleList.get(index));
        }
    };

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}

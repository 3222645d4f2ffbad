/*
 * Hosts one RssFeedListFragment per feed from the shared holder in a ViewPager with tabs, and the
 * toolbar title follows the page. The pages live in the child fragment manager. The selected title
 * is read from saved state and written back out, and the pager opens on the feed with that title,
 * or on the first feed when none matches.
 */
package com.melvarex.controllers;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.FragmentPagerAdapter;
import com.melvarex.model.RssFeed;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

public class RssFeedParentFragment extends Fragment
{
    /**
     * Replaced in onActivityCreated by the holder's list; page position i maps to element i.
     */
    private List<RssFeed> rssFeedList;
    /**
     * Null unless restored from saved state; onSaveInstanceState writes it back under "title".
     */
    private String selectedRssFeedTitle;

    private TabLayout tabLayout;
    private Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        rssFeedList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.rss_feed_parent_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("title", selectedRssFeedTitle);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        rssFeedList = genericMagDataHolder.getRssFeedList();

        if(savedInstanceState != null)
        {
            selectedRssFeedTitle = savedInstanceState.getString("title");
        }

        // Needs getView(), so it runs here after onCreateView; it also sets tabLayout and toolbar,
        // which are used below.
        ViewPager viewPager = configureHeaderUIComponents();

        // The page fragments belong to this fragment, so they leave with it and a later visit of
        // the tab builds its pages anew.
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager());

        // With one feed or none the tabs are hidden, but the pager still shows the page.
        if (rssFeedList.size() <= 1)
        {
            tabLayout.setVisibility(View.GONE);
        }

        int selectedFragmentIndex = 0;

        for (int i = 0; i < rssFeedList.size(); i++)
        {
            RssFeed rssFeed = rssFeedList.get(i);
            RssFeedListFragment rssFeedFragment = RssFeedListFragment.newInstance(rssFeed.getTitle());
            fragmentPagerAdapter.addFragment(rssFeedFragment, rssFeed.getTitle());

            // A null title matches nothing, so the index stays 0. Example: with feeds A, B and C
            // and a restored title "B", the pager opens at index 1.
            if(TextUtils.equals(rssFeed.getTitle(), selectedRssFeedTitle))
            {
                selectedFragmentIndex = i;
            }
        }

        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.setCurrentItem(selectedFragmentIndex);
    }

    private TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout)
    {
        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);

            // The position indexes rssFeedList, whose order matches the order the pages were
            // added.
            toolbar.setTitle(rssFeedList.get(position).getTitle());
        }
    };

    private ViewPager configureHeaderUIComponents()
    {
        tabLayout = getView().findViewById(R.id.tab_layout);
        toolbar = getView().findViewById(R.id.toolbar);

        // Same rule as the menu screen: the toolbar stays pinned on tablets and in portrait.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT)
        {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        // Sets the title before any page is selected; later titles come from onPageSelected.
        if (!rssFeedList.isEmpty())
        {
            // show the first RSS feed title before any page change
            toolbar.setTitle(rssFeedList.get(0).getTitle());
        }

        ViewPager viewPager = getView().findViewById(R.id.view_pager);

        // The tabs are linked before the adapter is set in onActivityCreated, and they take their
        // titles from that adapter.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);

        return viewPager;
    }
}

/*
 * Shows a full-screen, swipeable slideshow of extracts, each page holding a cover image loaded
 * from a URL and a text label. The caller must put a serializable ArrayList of IssueExtract under
 * "extracts_list" and a start index under "extract_position" in the arguments. onCreateView
 * inflates the pager, and onActivityCreated then reads both values, attaches the adapter and jumps
 * to the start page. The adapter inflates a fresh page view for each position, and the pager
 * removes it again when it is no longer kept.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.views.cover.ExtractPageView;
import com.pelrilin.kabibi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExtractsSlideshowFragment extends DialogFragment {
    private int selectedPosition = 0;
    private List<IssueExtract> extractList;
    private ExtractsViewPagerAdapter extractsViewPagerAdapter;
    private ViewPager viewPager;

    /**
     * Returns a fragment with no arguments; the caller must call setArguments with both keys
     * before onActivityCreated runs, otherwise getArguments() is null and reading it throws.
     */
    static ExtractsSlideshowFragment newInstance() {
        return new ExtractsSlideshowFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the platform's black full-screen theme with no title bar, so the pager fills the
        // whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.extracts_fragment_layout, container, false);
        viewPager = rootLayout.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs the stored value to be an ArrayList; the adapter then reads this same
        // list rather than a copy made here.
        extractList = (ArrayList<IssueExtract>) getArguments().getSerializable("extracts_list");
        extractsViewPagerAdapter = new ExtractsViewPagerAdapter(extractList);
        viewPager.setAdapter(extractsViewPagerAdapter);
        // Read only after the adapter is set, because ViewPager needs an adapter with a count to
        // select a page. With 3 extracts and position 2 the third page opens; ViewPager clamps
        // values outside 0..count-1.
        selectedPosition = getArguments().getInt("extract_position");
        setCurrentItem(selectedPosition);
    }

    /**
     * Adds the fragment itself and commits with commitAllowingStateLoss, so showing it after the
     * host saved its state does not throw; any other IllegalStateException is printed and the
     * dialog is simply not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so it can use the fragment's getContext() to inflate pages.
     */
    public class ExtractsViewPagerAdapter extends PagerAdapter {
        private List<IssueExtract> pageExtractList;

        public ExtractsViewPagerAdapter(List<IssueExtract> pageExtractList) {
            this.pageExtractList = pageExtractList;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching (false) and added by hand below; the returned view is
            // itself the page key, which isViewFromObject compares by identity and destroyItem
            // removes.
            ExtractPageView extractPageView = (ExtractPageView) LayoutInflater.from(getContext()).inflate(R.layout.extracts_page, container, false);
            extractPageView.loadCover(this.pageExtractList.get(position).getExtractUrl());
            extractPageView.setExtractLabel(this.pageExtractList.get(position).getLabel());
            container.addView(extractPageView);
            return extractPageView;
        }

        @Override
        public int getCount() {
            return this.pageExtractList.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    private void setCurrentItem(int position) {
        // false jumps straight to the page without the scroll animation.
        viewPager.setCurrentItem(position, false);
    }


    //  ViewPager page change callback.
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Serializable so the list can travel inside the arguments Bundle via getSerializable.
     */
    public static class IssueExtract implements Serializable {
        private String extractUrl;
        private String label;

        public IssueExtract(String extractUrl, String label) {
            this.extractUrl = extractUrl;
            this.label = label;
        }

        public String getExtractUrl() {
            return this.extractUrl;
        }

        public String getLabel() {
            return this.label;
        }
    }
}

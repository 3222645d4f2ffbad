/*
 * Builds a tab pager with one ContentsListFragment per rubric from GenericMagDataHolder and opens
 * it on the rubric whose id came in the intent or was saved across recreation. The toolbar title
 * follows the selected page through the page-change listener, and the toolbar's navigation button
 * closes the activity.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.FragmentPagerAdapter;
import com.melvarex.model.IssueRubric;
import com.google.android.material.tabs.TabLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.List;

/**
 * Shows the issue rubrics as tabs, each listing the contents of its rubric.
 */
@SuppressWarnings("ALL")
public class ContentsListActivity extends AppCompatActivity
{
    private String selectedRubricId;
    private List<IssueRubric> issueRubricList;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contents_list_activity);

        // A fresh start reads the id from the launching intent, and after recreation the id saved
        // in onSaveInstanceState is used instead.
        if(savedInstanceState == null)
            selectedRubricId = getIntent().getStringExtra("rubricId");
        else
            selectedRubricId = savedInstanceState.getString("rubricId");

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.issueRubricList      = genericMagDataHolder.getIssueRubrics();

        final ViewPager viewPager = configureHeaderUIComponents();
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(this.getSupportFragmentManager());
        // With one rubric or none, the tabs are hidden and only the pager remains.
        if(issueRubricList.size() <= 1)
            tabLayout.setVisibility(View.GONE);

        // Stays 0, the first tab, when no rubric id matches the selected one; if several rubrics
        // match, the last one wins.
        int pageIndex    = 0;
        IssueRubric rubricToAdd;

        for(int index = 0; index < issueRubricList.size(); index++)
        {
            rubricToAdd = issueRubricList.get(index);

            Fragment newFragment = ContentsListFragment.newInstance(rubricToAdd.getRubricId());
            adapter.addFragment(newFragment, rubricToAdd.getRubricName());

            if(TextUtils.equals(rubricToAdd.getRubricId(), selectedRubricId))
                pageIndex = index;
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pageIndex);
    }

    //region infrastructure
    private ViewPager configureHeaderUIComponents()
    {
        // Finds the tab bar, toolbar and pager, and links the tabs to the pager before onCreate
        // sets the adapter.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(onBackButtonClickListener);

        // The first rubric's name is the initial title; onPageSelected replaces it when another
        // page is selected.
        if(!issueRubricList.isEmpty())
            toolbar.setTitle(issueRubricList.get(0).getRubricName());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager) ;
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
        return viewPager;
    }
    //endregion


    //region callbacks
    private TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout)
    {
        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);

            // The position indexes issueRubricList directly, which matches the order in which
            // fragments were added to the adapter.
            toolbar.setTitle(issueRubricList.get(position).getRubricName());
        }
    };

    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };
    //endregion

    //region Activity state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the selection id before the superclass saves its own state, so onCreate can read
        // it back after recreation.
        outState.putString("rubricId", selectedRubricId);

        super.onSaveInstanceState(outState);
    }
    //endregion
}

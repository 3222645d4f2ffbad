package com.melvarex.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments, each shown under its own page title (e.g. a tab).
 */
public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Both lists grow together in addFragment, so one position indexes a fragment and its title.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Pages appear in the order they are added.
     */
    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount; any other position throws.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null title is returned as given.
        return titleList.get(position);
    }
}

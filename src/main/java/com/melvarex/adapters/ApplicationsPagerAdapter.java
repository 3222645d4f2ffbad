/*
 * Supplies the pages of a ViewPager from a list of AssociatedApplicationsItemView data adapters.
 * Each page inflates one item view, fills it from the entry at that position and routes clicks to
 * one shared listener. Each page's view is also its own key: instantiateItem adds and returns it,
 * isViewFromObject compares by identity, and destroyItem removes it again.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.melvarex.views.overview.AssociatedApplicationsItemView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class ApplicationsPagerAdapter extends PagerAdapter {

    private List<AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter> associatedApplicationsItemViewAdaptersList;

    private View.OnClickListener onPagerItemClickListener;

    public ApplicationsPagerAdapter(List<AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter> associatedApplicationsItemViewAdaptersList, View.OnClickListener onPagerItemClickListener) {
        this.associatedApplicationsItemViewAdaptersList = associatedApplicationsItemViewAdaptersList;

        this.onPagerItemClickListener = onPagerItemClickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        final AssociatedApplicationsItemView associatedApplicationsItemView = (AssociatedApplicationsItemView) LayoutInflater.from(collection.getContext()).inflate(R.layout.overview_associated_applications_item, collection, false);

        final int parentWidth = associatedApplicationsItemView.getMeasuredWidth();

        // Tablets, per the deviceIsATablet bool resource, get half of the inflated item's own
        // measured width (parentWidth) as minimum width; other devices get the full value. For
        // example, 800 gives 400 on a tablet and 800 otherwise.
        associatedApplicationsItemView.setMinimumWidth(collection.getContext().getResources().getBoolean(R.bool.deviceIsATablet) ? parentWidth / 2 : parentWidth);
        associatedApplicationsItemView.setMinimumHeight(collection.getMeasuredHeight());

        // The position tag is what lets the single shared click listener tell which page's view it
        // received.
        associatedApplicationsItemView.setTag(position);
        associatedApplicationsItemView.setOnClickListener(onPagerItemClickListener);

        associatedApplicationsItemView.fillViewWithData(associatedApplicationsItemViewAdaptersList.get(position));
        collection.addView(associatedApplicationsItemView);

        return associatedApplicationsItemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The list is held by reference, so its current size is read on every call. A caller who
        // changes the list has to call notifyDataSetChanged for the pager to pick up the change.
        return associatedApplicationsItemViewAdaptersList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Feeds a RecyclerView from one list of subscription item adapters: null entries become section
 * title rows, and non-null entries become owned or not-owned rows according to their isOwned flag.
 * getItemViewType classifies each position, and onCreateViewHolder inflates the matching layout
 * and holder. onBindViewHolder recomputes the type and fills owned and not-owned rows, while
 * header rows keep their inflated layout unchanged. The list is held by reference, so it alone
 * drives positions and the item count.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.subscription.StoreSubscriptionItemView;
import com.melvarex.views.subscription.StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter;
import com.melvarex.views.subscription.StoreSubscriptionItemView.StoreSubscriptionItemViewHolder;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewHolder;
import com.pelrilin.kabibi.R;

import java.util.List;

public class StoreSubscriptionRecyclerAdapter extends RecyclerView.Adapter<StoreSubscriptionItemViewHolder> {

    /**
     * The header holder subclasses the item holder so that all three row kinds fit the adapter's
     * single holder type; it adds no state.
     */
    private static class SectionViewHolder extends StoreSubscriptionItemViewHolder {

        SectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View type codes checked in onCreateViewHolder and onBindViewHolder; any value other than 1
     * or 2 falls through to the not-owned layout.
     */
    private static final int TYPE_OWNED = 1;
    private static final int TYPE_SECTION_HEADER = 2;
    private static final int TYPE_NOT_OWNED = 3;

    /**
     * Stored without copying; after the caller changes this list, RecyclerView must be told
     * through its notify methods before positions match again.
     */
    private List<StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;

    public StoreSubscriptionRecyclerAdapter(List<StoreSubscriptionItemViewAdapter> contributorList) {
        this.storeSubscriptionItemViewAdapterList = contributorList;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks a section header
        if (storeSubscriptionItemViewAdapterList.get(position) == null) {
            return TYPE_SECTION_HEADER;
        } else {
            // Example: entries [null, owned, notOwned] give types 2, 1 and 3.
            if (storeSubscriptionItemViewAdapterList.get(position).isOwned) {
                return TYPE_OWNED;
            } else {
                return TYPE_NOT_OWNED;
            }
        }
    }

    @NonNull
    @Override
    public StoreSubscriptionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        StoreSubscriptionItemViewHolder storeItemViewHolder;
        View view;
        if (viewType == TYPE_OWNED) {
            view = inflater.inflate(R.layout.store_subscription_owned_item_layout, parent, false);
            // The inflated root view is cast to the custom view class, so each layout's root
            // element must be that class or the cast throws ClassCastException.
            storeItemViewHolder = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewHolder((StoreSubscriptionOwnedItemView) view);
        } else if (viewType == TYPE_SECTION_HEADER) {
            view = inflater.inflate(R.layout.store_section_title, parent, false);
            storeItemViewHolder = new SectionViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.store_subscription_item_layout, parent, false);
            storeItemViewHolder = new StoreSubscriptionItemViewHolder((StoreSubscriptionItemView) view);
        }
        return storeItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull StoreSubscriptionItemViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_OWNED) {
            StoreSubscriptionOwnedItemViewHolder storeSubscriptionOwnedItemViewHolder = (StoreSubscriptionOwnedItemViewHolder) holder;
            // For owned rows the list entry must actually be a
            // StoreSubscriptionOwnedItemViewAdapter, because isOwned alone chose this branch and
            // the cast depends on it.
            StoreSubscriptionOwnedItemViewAdapter storeSubscriptionOwnedItemViewAdapter = (StoreSubscriptionOwnedItemViewAdapter) storeSubscriptionItemViewAdapterList.get(position);
            storeSubscriptionOwnedItemViewHolder.getStoreSubscriptionOwnedItemView().fillViewWithData(storeSubscriptionOwnedItemViewAdapter);
        } else if (getItemViewType(position) == TYPE_NOT_OWNED) {
            StoreSubscriptionItemViewHolder storeSubscriptionItemViewHolder = holder;
            storeSubscriptionItemViewHolder.getStoreSubscriptionItemView().fillViewWithData(storeSubscriptionItemViewAdapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return storeSubscriptionItemViewAdapterList.size();
    }

}

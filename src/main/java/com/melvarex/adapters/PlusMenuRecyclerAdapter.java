/*
 * Feeds a RecyclerView with one PlusLinkView per PlusLinkViewAdapter in the list, using a single
 * view type bound by position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.plus.PlusLinkView;
import com.pelrilin.kabibi.R;

import java.util.List;

public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusLinkView.PlusLinkViewHolder> {

    private List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdaptersList;

    public PlusMenuRecyclerAdapter(List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdaptersList) {
        this.plusLinkViewAdaptersList = plusLinkViewAdaptersList;
    }

    @NonNull
    @Override
    public PlusLinkView.PlusLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        PlusLinkView plusLinkView = (PlusLinkView) layoutInflater.inflate(R.layout.plus_link_layout, parent, false);

        final int parentWidth = parent.getMeasuredWidth();

        // Tablets give each link the parent's full measured width as minimum width; other devices
        // give half of it. A 1000 px parent gives 1000 or 500.
        plusLinkView.setMinimumWidth(parent.getContext().getResources().getBoolean(R.bool.deviceIsATablet) ? parentWidth : parentWidth / 2);

        return new PlusLinkView.PlusLinkViewHolder(plusLinkView);
    }

    @Override
    public void onBindViewHolder(@NonNull PlusLinkView.PlusLinkViewHolder holder, int position) {
        // The list is read at bind time, so each row shows whatever the list holds at that
        // position when it is bound.
        holder.getPlusLinkView().fillViewWithData(plusLinkViewAdaptersList.get(position));
    }

    @Override
    public int getItemCount() {
        return plusLinkViewAdaptersList.size();
    }
}

package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.pelrilin.kabibi.R;

/**
 * The bookmarks tab of MainActivity: a title bar over a BookmarksFragment, the same fragment that
 * UIActionManager shows under a FullscreenFragment's title bar.
 */
public class BookmarksParentFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        MaterialToolbar toolbar = new MaterialToolbar(getContext());
        toolbar.setTitle(R.string.bookmarks);
        // The toolbar takes its own height, and the frame below gets the rest.
        layout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout contentLayout = new FrameLayout(getContext());
        // The child transaction and the recreation check both find the bookmarks fragment by this
        // id, so the frame must keep it.
        contentLayout.setId(R.id.content_layout);
        // Height 0 with weight 1 stretches the frame over all the space left under the toolbar.
        layout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager keeps the BookmarksFragment across recreation and back-stack
        // returns, so one is added only the first time.
        if(getChildFragmentManager().findFragmentById(R.id.content_layout) == null)
        {
            // commit is asynchronous, so the bookmarks fragment is attached after this method
            // returns.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, new BookmarksFragment())
                    .commit();
        }
    }
}

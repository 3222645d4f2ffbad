/*
 * Displays any fragment full screen inside a dialog with a titled bar whose back button dismisses
 * the dialog. The caller passes the content fragment and title through setChildFragment before
 * showing; onCreateDialog commits the child into R.id.content_layout of the inflated layout. The
 * title is written to the saved state and restored in onCreateView, but the child fragment
 * reference is not, so a recreated instance has no child to add.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;
import com.pelrilin.kabibi.R;

import java.util.Objects;

public class FullscreenFragment extends AppCompatDialogFragment {
    private Fragment childFragment;
    private String fragmentTitle;

    /**
     * Wired to the layout's back button in onCreateView; closes the whole dialog.
     */
    private BackPressedCallback backPressedCallback = new BackPressedCallback() {
        @Override
        public void onBackButtonPressed() {
            dismiss();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // After recreation the title comes from the saved state, since the field set by
        // setChildFragment is lost with the old instance.
        if (savedInstanceState != null){
            fragmentTitle = savedInstanceState.getString("fragmentTitle");
        }
        FullscreenFragmentLayout rootLayout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        rootLayout.setBackPressedCallback(backPressedCallback);
        rootLayout.setTitle(fragmentTitle);
        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTitle", fragmentTitle);
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog is where the child is
     * committed and onCreateView is where the title is applied.
     */
    public void setChildFragment(Fragment childFragment, String fragmentTitle) {
        this.childFragment = childFragment;
        this.fragmentTitle = fragmentTitle;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Null when setChildFragment was never called or the instance was recreated, in which case
        // no transaction runs.
        if (childFragment != null) {
            // commit() is asynchronous, so the replace runs after onCreateView has inflated the
            // layout holding content_layout.
            FragmentTransaction childFT = getChildFragmentManager().beginTransaction();
            childFT.replace(R.id.content_layout, childFragment);
            childFT.addToBackStack(null);
            childFT.commit();
        }
        Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), getTheme());
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}

/*
 * Shows an about screen: onCreateView inflates the layout and keeps its AboutView, and
 * onActivityCreated then fills that view from AppParameters constants with a logo, an optional
 * description, and either a signature icon or no developer credit.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;
import com.pelrilin.kabibi.R;

@SuppressWarnings("ALL")
public class AboutFragment extends Fragment
{
    private AboutView aboutView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.about_layout, container, false);
        aboutView = (AboutView)view.findViewById(R.id.about_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);

        // An empty description leaves the editor text as the layout defines it.
        if(!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION))
            aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);

        // The signature flag chooses between showing the signature icon and hiding the
        // developed-by line.
        if(AppParameters.IS_SIGNATURE_VISIBLE)
            aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
        else
            aboutView.hideDevelopedByTextView();

    }
}

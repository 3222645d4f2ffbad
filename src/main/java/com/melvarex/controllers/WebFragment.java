/*
 * Hosts a WebWidgetLayout in a fragment and hands loading and lifecycle to a WebWidgetController.
 * The URL travels in the fragment arguments from newInstance. After recreation, the controller's
 * saved state is used instead of the arguments. Resume and pause forward to the controller so the
 * page resumes and stops with the fragment.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.views.widget.WebWidgetLayout;
import com.pelrilin.kabibi.R;

public class WebFragment extends Fragment
{
    private static String ARG_URL = "url";

    private WebWidgetController webWidgetController;

    public WebFragment() {}

    /**
     * Put the URL in the arguments, not a field, so the framework restores it when it recreates
     * the fragment.
     */
    public static WebFragment newInstance( String url )
    {
        WebFragment webFragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString( ARG_URL, url );
        webFragment.setArguments( args );

        return webFragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        View contentView = inflater.inflate( R.layout.web_fragment_layout, container, false );
        WebWidgetLayout webWidgetLayout = ( WebWidgetLayout )contentView.findViewById( R.id.web_widget_layout );

        // A new controller is made for each created view and bound to the activity context.
        webWidgetController = new WebWidgetController( getActivity(), webWidgetLayout );

        return contentView;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // Saved state takes priority, so a restored fragment reloads the URL or HTML it last held
        // rather than the original argument.
        if( savedInstanceState != null )
        {
            webWidgetController.initFromBundle( savedInstanceState );
        }
        else
        {
            webWidgetController.setUrl( getArguments().getString( ARG_URL ) );
        }

        // Runs after either branch, so the controller always has its content before loading.
        webWidgetController.loadWebView();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        webWidgetController.saveStateToBundle( outState );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        webWidgetController.resumeWebPage();
    }

    @Override
    public void onPause()
    {
        webWidgetController.stopWebPage();

        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The page is stopped again here because the view can be destroyed without a matching
        // pause.
        webWidgetController.stopWebPage();

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}

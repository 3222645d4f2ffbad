/*
 * Shows a support web page when the network is reachable, or an offline message when it is not.
 * The contact button opens an email chooser with a prefilled subject and a body that carries
 * device and app details. The URL is set from outside through setURL and is saved to and restored
 * from the "url" instance-state key across recreation.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.SupportView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.Locale;

public class SupportFragment extends Fragment
{
    /**
     * Called by the support view when its contact button is pressed. It builds an ACTION_SEND
     * intent with the support details.
     */
    private SupportView.SupportViewCallback supportViewCallback = new SupportView.SupportViewCallback()
    {
        @Override
        public void onContactButtonClicked()
        {
            Intent sendIntent = new Intent( Intent.ACTION_SEND );
            // The message/rfc822 MIME type narrows the chooser to apps that handle email.
            sendIntent.setType( "message/rfc822" );

            // A recipient is added only when a support address is configured. Otherwise the user
            // enters one in the mail app.
            if( !Utils.isEmptyString(AppParameters.SUPPORT_SERVICE_EMAIL)) {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppParameters.SUPPORT_SERVICE_EMAIL});
            }
            sendIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.email_subject, getString( com.melvarex.fcad.R.string.app_name ) ) );
            String androidVersion = Build.VERSION.RELEASE;
            String deviceModel = String.format( "%s %s", Build.MANUFACTURER, Build.MODEL );
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // The ANDROID_ID secure setting is read through the application context and sent in
            // the body as an install identifier.
            String installID = android.provider.Settings.Secure.getString( getContext().getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );

            // The email_body format arguments are, in order: app name, Android release,
            // manufacturer and model, language, country, install ID, two identical literal
            // strings, and the device mode from getMozzoDeviceInfo.
            String bodyMessage = getString( R.string.email_body, getString( com.melvarex.fcad.R.string.app_name ), androidVersion, deviceModel, language, country, installID, "5.3.2", "5.3.2", getMozzoDeviceInfo() );
            sendIntent.putExtra( Intent.EXTRA_TEXT, bodyMessage );

            try
            {
                // If no app can handle the chooser, ActivityNotFoundException is caught and a long
                // toast is shown instead of crashing.
                startActivity( Intent.createChooser( sendIntent, getString( R.string.choose_email_client ) ) );
            }
            catch( ActivityNotFoundException e )
            {
                Toast.makeText( getContext(), getString( R.string.no_email_client ), Toast.LENGTH_LONG ).show();
            }
        }
    };
    private SupportView                     supportView;
    /**
     * The page to show. It is set by setURL before the view exists, or restored from saved state.
     */
    private String                          url;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View contentView = inflater.inflate( R.layout.support_layout, container, false );

        supportView = ( SupportView ) contentView;
        supportView.setSupportViewCallback( supportViewCallback );

        return contentView;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // A restored URL overrides whatever setURL supplied, which keeps the page across rotation.
        if( savedInstanceState != null )
        {
            url = savedInstanceState.getString( "url" );
        }

        // Without network the URL is never loaded and only the offline message is shown.
        if( Utils.isNetworkReachable( GenericMagDataHolder.getSharedInstance() ) )
        {
            supportView.showWebView();
            supportView.loadURL( url );
        }
        else
        {
            supportView.showOfflineMessage();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Uses the same "url" key that onActivityCreated reads back.
        outState.putString( "url", url );
    }

    public void setURL( String url )
    {
        this.url = url;
    }

    /**
     * Both flags set give the combined mode text, one flag gives that mode's text, and no flag
     * gives an empty string.
     */
    private String getMozzoDeviceInfo() {
        if(AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            return getString(R.string.mozzo_and_free_reader_device_mode);
        } else if(AppParameters.IS_FREE_DEVICE) {
            return getString(R.string.free_reader_mode);
        } else if(AppParameters.IS_MOZZO_READER_DEVICE) {
            return getString(R.string.mozzo_reader_mode);
        }
        return "";
    }
}

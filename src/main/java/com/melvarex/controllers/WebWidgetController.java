package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

public class WebWidgetController extends ContextWrapper
{
    private String url;
    /**
     * When non-empty, this takes precedence over url in loadWebView.
     */
    private String htmlData;

    private WebWidgetLayout webWidgetLayout;
    private WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate()
    {
        @Override
        public boolean  urlLoadingHandled( String url )
        {
            if( url.contains( "mozzo://" ) )
            {
                UIActionManager.performUIAction( getBaseContext(), UIActionParser.parseUIAction( url ) );
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted( String url )
        {
        }
    };

    public WebWidgetController( Context context, WebWidgetLayout webWidgetLayout )
    {
        super( context );

        this.webWidgetLayout = webWidgetLayout;
        this.webWidgetLayout.setWebViewDelegate( webViewDelegate );
    }

    public void initFromBundle( Bundle bundle )
    {
        // Uses the same keys as saveStateToBundle. A missing key leaves the field null.
        url = bundle.getString( "url" ) ;
        htmlData = bundle.getString( "htmlData" ) ;
    }

    public void saveStateToBundle( Bundle bundle )
    {
        bundle.putString( "url", url );
        bundle.putString( "htmlData", htmlData );
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public void setHtmlData( String htmlData )
    {
        this.htmlData = htmlData;
    }

    public boolean isBackPressedEventIntercepted()
    {
        // Back steps through the web history first, and is consumed only when there is a page to
        // return to.
        if( webWidgetLayout.webViewCanGoBack() )
        {
            webWidgetLayout.webViewGoBack();
            return true;
        }
        return false;
    }

    /**
     * Checks in order: inline HTML, then a file URL, which loads even offline, then a network URL
     * when reachable. Otherwise the offline message is shown.
     */
    public void loadWebView()
    {
        if( !Utils.isEmptyString( htmlData ) )
        {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadData( htmlData );
        }
        else if( URLUtil.isFileUrl( url ) )
        {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadURL( url );
        }
        else if( Utils.isNetworkReachable( GenericMagDataHolder.getSharedInstance() ) )
        {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadURL( url );
        }
        else
        {
            webWidgetLayout.showOfflineMessage();
        }
    }

    public void resumeWebPage()
    {
        webWidgetLayout.resumeWebPage();
    }

    public void stopWebPage()
    {
        webWidgetLayout.stopWebPage();
    }

    /**
     * Uses the first protected URL whose algorithm is MC_1 or MC_2, and passes that enum
     * constant's ordinal as the protocol type. If none matches, it returns an empty string.
     */
    public String getMCSearchUrl()
    {
        List< ProtectedUrl > protectedUrlList = GenericMagDataHolder.getSharedInstance().getProtectedUrlList();

        for( ProtectedUrl protectedUrl : protectedUrlList )
        {
            if( protectedUrl.getProtectionAlgorithm() == ProtectedUrl.AlgoType.MC_1 || protectedUrl.getProtectionAlgorithm() == ProtectedUrl.AlgoType.MC_2 )
            {
                return buildMCUrl( protectedUrl.getBaseURL(), protectedUrl.getProtectionAlgorithm().ordinal() );
            }
        }

        return "";
    }

    private native static String getBaseToken( String appid, String requestTimestamp, String randomString, String subscriptionType );
    private native static String getMCURLSecret( int protocolUrl );

    private String buildMCUrl( String url, int protocolType )
    {
        // nextInt(1000000000) returns 0 to 999999999, and adding 100000 gives 100000 to
        // 1000099999. A draw of 0 becomes "100000".
        String randomSeed = Integer.toString( new Random().nextInt( 1000000000 ) + 100000 );
        String requestTimestamp = Long.toString( System.currentTimeMillis() );

        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // An active store subscription gives "STORE". Otherwise a connected editor subscription
        // gives its profile, and if neither applies, or the profile is empty, the value becomes
        // "NONE".
        String subscriptionType = "";
        if( secureDataHandler.hasActiveStoreSubscription() )
        {
            subscriptionType = "STORE";
        }
        else
        {
            if( secureDataHandler.getActiveEditorSubscription().isConnectedToEditor() )
            {
                subscriptionType = secureDataHandler.getActiveEditorSubscription().getProfile();
            }
        }

        if( Utils.isEmptyString( subscriptionType ) )
        {
            subscriptionType = "NONE";
        }

        String token = getBaseToken( AppParameters.APP_ID, requestTimestamp, randomSeed, subscriptionType );
        // The native base token is hashed with SHA-1 and then keyed with the protocol's native
        // secret through HMAC.
        token = Utils.sha1( token );

        try
        {
            token = Utils.HMAC( token, getMCURLSecret( protocolType ) );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        catch( InvalidKeyException e )
        {
            e.printStackTrace();
        }

        Uri.Builder uriBuilder = Uri.parse( url ).buildUpon()
                .appendQueryParameter( "randomString", randomSeed )
                .appendQueryParameter( "requestTimestamp", requestTimestamp )
                .appendQueryParameter( "requestToken", token )
                .appendQueryParameter( "subscriptionType", subscriptionType );

        // The page shown now is passed as redirectURL only when the layout reports a non-empty
        // current URL.
        if( !Utils.isEmptyString( webWidgetLayout.getCurrentUrl() ) )
        {
            uriBuilder.appendQueryParameter( "redirectURL", webWidgetLayout.getCurrentUrl() );
        }

        return uriBuilder.build().toString();
    }
}

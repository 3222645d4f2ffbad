/*
 * Builds the subscription highlight card on the overview screen: it fills the view's adapter with
 * up to three randomly chosen issue covers, starts a price query for the visible store
 * subscriptions, and sets a description worded by how many of them are visible. The price result
 * arrives later through handleQueryPriceResultEvent, which writes the cheapest offer text into the
 * same view and reports visible products that still have no price. The view passed to
 * configureSubscriptionHighlightView is kept in a field, so configure must run before the price
 * result is handled.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionHighlightModuleDelegate extends ContextWrapper
{
    /**
     * The subscriptionTag argument is not used: any button press opens the store subscription
     * screen through UIActionManager with the wrapped base context.
     */
    private SubscriptionHighlightView.SubscriptionHighlightViewCallback subscriptionHighlightViewCallback = new SubscriptionHighlightView.SubscriptionHighlightViewCallback()
    {
        @Override
        public void onButtonPressed( String subscriptionTag )
        {
            UIActionManager.performUIAction( getBaseContext(), new UIAction( UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION ) );
        }
    };
    private SubscriptionHighlightView      subscriptionHighlightView;
    private GenericMagDataHolder           genericMagDataHolder;
    private SecureDataHandler              secureDataHandler;

    public SubscriptionHighlightModuleDelegate( Context context )
    {
        super( context );

        // Both singletons are cached once here and reused by every later price and description
        // lookup.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    /**
     * Order matters: the view field is stored first because resolveDescription writes to it, and
     * the covers are placed in the adapter before fillViewWithData reads it.
     * querySubscriptionPrices only starts the query; its result is handled in
     * handleQueryPriceResultEvent.
     */
    public void configureSubscriptionHighlightView( SubscriptionHighlightEntry subscriptionHighlightEntry, SubscriptionHighlightView subscriptionHighlightView )
    {
        this.subscriptionHighlightView = subscriptionHighlightView;

        SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightAdapter = new SubscriptionHighlightView.SubscriptionHighlightViewAdapter();

        selectCovers( subscriptionHighlightAdapter );

        querySubscriptionPrices();

        resolveDescription();

        // The entry identifier is stored on the view under view_tag_key, so the view can be
        // matched back to its overview entry.
        subscriptionHighlightView.setTag( R.string.view_tag_key, subscriptionHighlightEntry.identifier );

        subscriptionHighlightView.fillViewWithData( subscriptionHighlightAdapter );

        subscriptionHighlightView.setSubscriptionHighlightViewCallback( subscriptionHighlightViewCallback );
    }

    private void selectCovers( SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightAdapter )
    {
        List< Issue > issuesList = GenericMagDataHolder.getSharedInstance().getLoadedIssuesList();

        // The list returned by getLoadedIssuesList is shuffled in place, so each configuration can
        // show different covers in a different order.
        Collections.shuffle( issuesList );

        // Each of the three slots is filled only if the list has an issue at that index. With two
        // issues, slots 1 and 2 get covers and slot 3 keeps the adapter's defaults.
        Issue currentIssue = issuesList.size() > 0 ? issuesList.get( 0 ) : null;
        if( currentIssue != null )
        {
            subscriptionHighlightAdapter.coverUrl_1 = currentIssue.coverURL;
            subscriptionHighlightAdapter.coverSpareUrl_1 = currentIssue.coverSpareURL;
            subscriptionHighlightAdapter.coverTimestamp_1 = currentIssue.coverTimestamp;
        }

        currentIssue = issuesList.size() > 1 ? issuesList.get( 1 ) : null;
        if( currentIssue != null )
        {
            subscriptionHighlightAdapter.coverUrl_2 = currentIssue.coverURL;
            subscriptionHighlightAdapter.coverSpareUrl_2 = currentIssue.coverSpareURL;
            subscriptionHighlightAdapter.coverTimestamp_2 = currentIssue.coverTimestamp;
        }

        currentIssue = issuesList.size() > 2 ? issuesList.get( 2 ) : null;
        if( currentIssue != null )
        {
            subscriptionHighlightAdapter.coverUrl_3 = currentIssue.coverURL;
            subscriptionHighlightAdapter.coverSpareUrl_3 = currentIssue.coverSpareURL;
            subscriptionHighlightAdapter.coverTimestamp_3 = currentIssue.coverTimestamp;
        }
    }

    private void querySubscriptionPrices()
    {
        // Only visible subscriptions are queried. If none are visible, an empty list is passed to
        // the worker fragment.
        List< String > productIdList = new ArrayList<>();

        for( StoreSubscription currentSubscription: genericMagDataHolder.getStoreSubscriptionsList() )
        {
            if( currentSubscription.visible )
            {
                productIdList.add( currentSubscription.productId );
            }
        }

        WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions( productIdList );
    }

    private void resolveDescription()
    {
        // The visible count selects the plural form, so one visible subscription gets the singular
        // text and three get the plural text.
        int numberOfVisibleSubscription = 0;

        for( StoreSubscription currentSubscription: genericMagDataHolder.getStoreSubscriptionsList() )
        {
            if( currentSubscription.visible )
            {
                ++numberOfVisibleSubscription;
            }
        }

        int textId = R.plurals.subscription_highlight_text;

        subscriptionHighlightView.setDescription( getResources().getQuantityString( textId, numberOfVisibleSubscription ) );
    }

    /**
     * Sets the offer text first, then sends a BILLING_ERROR monitoring message for each visible
     * subscription whose price is still empty after the query.
     */
    public void handleQueryPriceResultEvent()
    {
        resolveOfferPrice();

        for( StoreSubscription currentSubscription: genericMagDataHolder.getStoreSubscriptionsList() )
        {
            if( currentSubscription.visible )
            {
                String currentPrice = secureDataHandler.getPriceForProductId( currentSubscription.productId );
                if( Utils.isEmptyString( currentPrice ) )
                {
                    MonitoringManager.sendMonitoringMessage( genericMagDataHolder,
                            MonitoringManager.MonitoringActionType.BILLING_ERROR, currentSubscription.productId );
                }
            }
        }
    }

    private void resolveOfferPrice()
    {
        // The search starts from the first subscription in the list. Subscriptions without a price
        // are skipped. A subscription replaces the current minimum only if it is visible and its
        // price string orders before the minimum's under String.compareTo. For example, "4,99"
        // beats "9,99" because '4' sorts before '9'.
        StoreSubscription minimumPriceSubscripion = genericMagDataHolder.getStoreSubscriptionsList().get( 0 );

        for( StoreSubscription currentSubscription: genericMagDataHolder.getStoreSubscriptionsList() )
        {
            String currentPrice = secureDataHandler.getPriceForProductId( currentSubscription.productId );

            if( TextUtils.isEmpty( currentPrice ) )
            {
                continue;
            }

            boolean priceLessThanMinimum = currentPrice.compareTo( secureDataHandler.getPriceForProductId( minimumPriceSubscripion.productId ) ) < 0;
            if( currentSubscription.visible && priceLessThanMinimum )
            {
                minimumPriceSubscripion = currentSubscription;
            }
        }

        String price = secureDataHandler.getPriceForProductId( minimumPriceSubscripion.productId );

        // The chosen subscription's periodicity and price string become the offer line shown on
        // the card.
        subscriptionHighlightView.setOffer( resolveOwnedSubscriptionTitle( minimumPriceSubscripion.periodicity, price ) );
    }

    /**
     * Maps each periodicity to a string resource that takes the price as its format argument. A
     * periodicity outside the five cases yields an empty string.
     */
    private String resolveOwnedSubscriptionTitle( StoreSubscription.Periodicity ownedOfferPeriodicity, String price )
    {
        switch( ownedOfferPeriodicity )
        {
            case WEEKLY:
                return getString( R.string.offer_per_week, price );
            case MONTHLY:
                return getString( R.string.offer_per_month, price );
            case QUARTERLY:
                return getString( R.string.offer_per_three_months, price );
            case SEMI_ANNUALLY:
                return getString( R.string.offer_per_six_months, price );
            case ANNUALLY:
                return getString( R.string.offer_per_year, price );
        }

        return "";
    }
}

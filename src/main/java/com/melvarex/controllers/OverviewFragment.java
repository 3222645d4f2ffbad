/*
 * Builds the home overview screen from the ordered overview entries in the shared
 * GenericMagDataHolder and keeps each module in step with EventBus events. Once data is available
 * (already at onActivityCreated, or later through DataLoadedEvent), createOverviewFromData empties
 * the OverviewView and appends one module per entry through the configure methods. Along the way
 * it keeps delegates for the modules that must react to later events. Price, unlock, billing,
 * download and RSS events arrive on the main thread and are passed to those stored delegates.
 * Clicks come back through the callback fields, which look the clicked entry up again by
 * identifier and hand its UIAction to UIActionManager.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.UserFeedbackEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsItemView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.OverviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SASBannerLayout;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.UserFeedbackView;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Expects to be hosted by MainActivity, because the unlock and billing handlers cast getActivity()
 * to it without a check.
 */
public class OverviewFragment extends Fragment {
    /**
     * Shared singleton with the overview entries, issues and rubrics; every lookup, including
     * those made in click callbacks, reads it at call time, so results reflect its current
     * contents.
     */
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * True only between onResume and onPause; it gates the billing progress and billing event UI,
     * because bus events keep arriving while the fragment is paused.
     */
    private boolean isVisibleToUser;

    /**
     * Created in onActivityCreated, so the unlock and billing handlers assume the activity has
     * already been created when they use it.
     */
    private OnBillingEventAction onBillingEventAction;

    private OverviewView overviewView;
    /**
     * One delegate per A_LA_UNE module built in the current pass; cleared before each rebuild,
     * together with the rubric preview list, because clearOverview removes the views they drive.
     */
    private List<XlCoverDelegate> xlCoverDelegateList;
    private List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegateList;
    /**
     * Single delegate created once in onCreate and reused across rebuilds; each SAS banner view is
     * registered with it, and it also decides whether SAS modules are skipped for subscribers.
     */
    private SASBannerModuleDelegate sasBannerModuleDelegate;
    /**
     * One delegate per RSS module; each RssFeedLoadedEvent and UnlockContentEvent is passed to
     * every one of them.
     */
    private List<RssFeedModuleDelegate> rssFeedModuleDelegateList;
    /**
     * Null until a SUBSCRIPTION_HIGHLIGHT entry is configured, which is why the price handler
     * checks it; each such entry replaces it, so only the last one receives price results.
     */
    private SubscriptionHighlightModuleDelegate subscriptionHighlightModuleDelegate;
    /**
     * Assigned whenever a USER_FEEDBACK entry is processed, even when the module then turns out to
     * be unavailable and no view is added.
     */
    private UserFeedbackModuleDelegate userFeedbackModuleDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // The delegate containers are created before registering on the bus, since the handlers
        // iterate them without null checks.
        xlCoverDelegateList = new ArrayList<>();
        rubricPreviewModuleDelegateList = new ArrayList<>();
        sasBannerModuleDelegate = new SASBannerModuleDelegate();
        rssFeedModuleDelegateList = new ArrayList<>();

        // Registering here instead of in onResume means events are also delivered while paused or
        // hidden; onDestroy removes the registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be an OverviewView or the cast throws; header button clicks come
        // back through overviewViewCallback.
        overviewView = (OverviewView) inflater.inflate(R.layout.overview_layout, container, false);
        overviewView.setOverviewViewCallback(overviewViewCallback);
        return overviewView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built once the context is attached to an activity; billing events and unlock progress
        // messages are routed through it.
        onBillingEventAction = new OnBillingEventAction(getContext());

        // If entries are already loaded the screen is built right away; otherwise it stays empty
        // until a DataLoadedEvent arrives.
        if (!genericMagDataHolder.getOverviewEntries().isEmpty()) {
            createOverviewFromData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    @Override
    public void onPause() {
        isVisibleToUser = false;
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent event) {
        createOverviewFromData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent event) {
        // The push banner is found by the same string that createOverviewFromData uses as its tag,
        // so the two must stay identical.
        View pushActivationBannerView = overviewView.findViewWithTag(
                getString(R.string.activate_push_description));
        overviewView.removeChildView(pushActivationBannerView);
    }

    /**
     * Header buttons come from static AppParameters flags. Module views are appended in entry
     * order. Most configure methods add a spacer before their view, but A_LA_UNE adds none, and
     * SAS or user feedback add none when skipped. Example: entries A_LA_UNE then BANNER, with push
     * enabled, give the A la une view, a spacer, the banner view, then a trailing spacer because
     * the size 2 is greater than 1.
     */
    private void createOverviewFromData() {
        // create header
        overviewView.setEditorSubscriptionButtonVisible(AppParameters.EDITOR_SUBSCRIPTION_ENABLED);
        overviewView.setSearchButtonVisible(AppParameters.SEARCH_MODE == SearchMode.WEB);
        overviewView.setCorporateSignInButtonVisible(AppParameters.IS_APPLICATION_A_CORPORATE);

        // create modules
        // We clear our lists that contain the module references
        // to make sure we only have the right ones
        if (!xlCoverDelegateList.isEmpty()) {
            xlCoverDelegateList.clear();
        }

        // We clear our lists that contain the module references
        // to make sure we only have the right ones
        if (!rubricPreviewModuleDelegateList.isEmpty()) {
            rubricPreviewModuleDelegateList.clear();
        }

        // Empties the container so this pass appends its modules to an empty overview.
        overviewView.clearOverview();
        for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            // Each cast relies on entryType matching the entry's subclass, and a mismatch throws
            // ClassCastException; entry types with no case add nothing.
            switch (entry.entryType) {
                case A_LA_UNE:
                    ALaUneEntry aLaUneEntry = (ALaUneEntry) entry;
                    configureALaUneView(aLaUneEntry);
                    break;
                case SAS_BANNER:
                    SASBannerEntry sasBannerEntry = (SASBannerEntry) entry;
                    configureSASBannerView(sasBannerEntry);
                    break;
                case RUBRIC_PREVIEW:
                    RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) entry;
                    configureRubricPreviewView(rubricPreviewEntry);
                    break;
                case RUBRIC_SHORTCUT:
                    RubricShortcutEntry rubricShortcutEntry = (RubricShortcutEntry) entry;
                    configureRubricShortcutsView(rubricShortcutEntry);
                    break;
                case BANNER:
                    BannerEntry bannerEntry = (BannerEntry) entry;
                    configureBannerView(bannerEntry);
                    break;
                case ASSOCIATED_APPLICATIONS:
                    AssociatedApplicationsEntry associatedApplicationsEntry = (AssociatedApplicationsEntry) entry;
                    configureAssociatedApplicationsView(associatedApplicationsEntry);
                    break;
                case INFO:
                    InfoEntry infoEntry = (InfoEntry) entry;
                    configureInfoView(infoEntry);
                    break;
                case WEB_LINKS:
                    WebLinksEntry webLinksEntry = (WebLinksEntry) entry;
                    configureWebLinksView(webLinksEntry);
                    break;
                case RSS_FEED:
                    RssFeedEntry rssFeedEntry = (RssFeedEntry) entry;
                    configureRSSFeedView(rssFeedEntry);
                    break;
                case HIGHLIGHT:
                    HighlightEntry highlightEntry = (HighlightEntry) entry;
                    configureHighlightView(highlightEntry);
                    break;
                case SUBSCRIPTION_HIGHLIGHT:
                    SubscriptionHighlightEntry subscriptionHighlightEntry = (SubscriptionHighlightEntry) entry;
                    configureSubscriptionHighlightView(subscriptionHighlightEntry);
                    break;

                case USER_FEEDBACK:
                    UserFeedbackEntry userFeedbackEntry = (UserFeedbackEntry) entry;
                    configureUserFeedbackView(userFeedbackEntry);
                    break;

            }
        }

        // When push is disabled, a banner inviting the user to enable it is appended after every
        // module, preceded by a spacer; PushActivationEvent later removes it by tag.
        if (AppParameters.PUSH_DISABLED) {
            BannerWidget.BannerWidgetAdapter pushActivationBannerAdapter = new BannerWidget.BannerWidgetAdapter();
            pushActivationBannerAdapter.text = getString(R.string.activate_push_description);
            pushActivationBannerAdapter.buttonTitle = getString(R.string.activate_push);

            final BannerWidget pushActivationBannerView = new BannerWidget(getContext());
            pushActivationBannerView.fillViewWithData(pushActivationBannerAdapter);
            pushActivationBannerView.setTag(getString(R.string.activate_push_description));
            overviewView.addSpaceBetweenViews();
            overviewView.addChildView(pushActivationBannerView);
            pushActivationBannerView.setBannerWidgetCallback(activatePushBannerCallback);
        }


        // A trailing spacer is added only with two or more entries; a lone entry, for example a
        // single centered INFO module, gets none.
        if (genericMagDataHolder.getOverviewEntries().size() > 1) {
            overviewView.addSpaceBetweenViews();
        }
    }

    /**
     * Unlike the other modules, no spacer goes before this view, so it sits directly below the
     * header. Issue and rubric are both resolved from the entry's contentId. The XL cover delegate
     * drives the cover's preview and main action buttons, and it is stored so price, unlock and
     * download events can update them later.
     */
    private void configureALaUneView(ALaUneEntry aLaUneEntry) {
        ALaUneView aLaUneView = new ALaUneView(getContext());
        aLaUneView.setTag(R.string.view_tag_key, aLaUneEntry.identifier);
        overviewView.addChildView(aLaUneView);

        // get rubric and issue for given contentId
        Issue aLaUneIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
        IssueRubric aLaUneRubric = genericMagDataHolder.getRubricForContentId(aLaUneEntry.contentId);

        //create xl cover delegate
        XlCoverDelegate xlCoverDelegate = new XlCoverDelegate(aLaUneView.getCoverImageView(),
                aLaUneView.getCoverLayerView(),
                aLaUneView.getPreviewButtonTextView(),
                aLaUneView.getMainActionButtonTextView());

        xlCoverDelegate.configureViewWithData(aLaUneIssue);
        xlCoverDelegateList.add(xlCoverDelegate);

        ALaUneView.ALaUneViewAdapter aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
        aLaUneViewAdapter.rubricName = aLaUneRubric.getRubricName();
        // The HD cover is the main image, and the plain cover URL serves as a placeholder; the
        // spare HD URL and timestamp are passed on for the view to use.
        aLaUneViewAdapter.coverUrl = aLaUneIssue.coverHDURL;
        aLaUneViewAdapter.placeHolderUrl = aLaUneIssue.coverURL;
        aLaUneViewAdapter.coverSpareUrl = aLaUneIssue.coverHDSpareURL;
        aLaUneViewAdapter.coverTimestamp = aLaUneIssue.coverTimestamp;
        aLaUneViewAdapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(aLaUneIssue);
        aLaUneViewAdapter.coverName = aLaUneIssue.issueName;

        aLaUneView.fillViewWithData(aLaUneViewAdapter);
        aLaUneView.setALaUneViewCallback(aLaUneViewCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent event) {
        if (subscriptionHighlightModuleDelegate != null) {
            subscriptionHighlightModuleDelegate.handleQueryPriceResultEvent();
        }
        if (!event.areNewDataAvailable()) return;

        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList) {
            xlCoverDelegate.refreshMainButtonTitle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // The progress message is dismissed only when the fragment is visible and no dialog
        // fragment is shown; the module refreshes below run either way.
        if (isVisibleToUser && !((MainActivity) getActivity()).isFragmentDialogShown()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList) {
            xlCoverDelegate.configureButtons();
        }

        for (RubricPreviewModuleDelegate rubricPreviewTilesDelegate :
                rubricPreviewModuleDelegateList) {
            rubricPreviewTilesDelegate.refreshCovers();
        }

        // The shared SAS delegate is notified even when no SAS banner was added, because it exists
        // from onCreate on.
        sasBannerModuleDelegate.handleUnlockContentEvent();

        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleUnlockContentEvent();
        }
        // With CLOSE_LOGIN_VIEW_AFTER_SIGN_IN set, the editor subscription screen is closed after
        // any unlock, whether or not this fragment is visible.
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing feedback is shown on this view only while the fragment is resumed and no dialog
        // fragment is on screen.
        if (isVisibleToUser && !((MainActivity) getActivity()).isFragmentDialogShown()) {
            onBillingEventAction.handleBillingEvent(billingEvent, overviewView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent event) {

        // getActivity() is null once the fragment is detached, so the interstitial is shown only
        // while the fragment is added.
        if (!isAdded()) {
            return;
        }

        InterstitialFragment interstitialFragment = new InterstitialFragment();
        // The campaign name comes from the event's parameter map; if the key is absent, Map.get
        // yields null.
        interstitialFragment.createInterstitialFragment(event.getFcAdObject(),
                event.getFcadParameters().get("campaignName"));
        interstitialFragment.show(getActivity().getSupportFragmentManager(),
                "interstitial_fragment");
    }

    /**
     * One link is added per map entry, in the map's iteration order, with the key as first
     * argument and the value as second; clicks arrive at rubricShortcutsViewCallback with a
     * rubricId.
     */
    private void configureRubricShortcutsView(RubricShortcutEntry rubricShortcutEntry) {
        overviewView.addSpaceBetweenViews();
        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(getContext());

        for (Map.Entry<String, String> entry : rubricShortcutEntry.getAllShortcuts().entrySet()) {
            rubricShortcutsView.addLink(entry.getKey(), entry.getValue());
        }
        overviewView.addChildView(rubricShortcutsView);
        rubricShortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    private void configureSubscriptionHighlightView(SubscriptionHighlightEntry entry) {
        overviewView.addSpaceBetweenViews();
        // The delegate configures the view before it is attached; it is kept so price results can
        // reach it.
        SubscriptionHighlightView subscriptionHighlightView = new SubscriptionHighlightView(getActivity());
        subscriptionHighlightModuleDelegate = new SubscriptionHighlightModuleDelegate(getActivity());
        subscriptionHighlightModuleDelegate.configureSubscriptionHighlightView(entry, subscriptionHighlightView);
        overviewView.addChildView(subscriptionHighlightView);
    }

    /**
     * Highlight entries render as a BannerWidget tagged with the entry identifier under
     * view_tag_key; bannerWidgetCallback looks that identifier up as a HighlightEntry.
     */
    private void configureHighlightView(HighlightEntry entry) {
        overviewView.addSpaceBetweenViews();

        BannerWidget.BannerWidgetAdapter highlightAdapter = new BannerWidget.BannerWidgetAdapter();
        highlightAdapter.text = entry.title;
        highlightAdapter.buttonTitle = entry.buttonTitle;
        highlightAdapter.iconURL = entry.iconUrl;
        highlightAdapter.textColor = entry.titleColor;
        highlightAdapter.backgroundColor = entry.backgroundColor;
        highlightAdapter.backgroundURL = entry.backgroundURL;

        BannerWidget bannerWidget = new BannerWidget(getContext());
        bannerWidget.setTag(R.string.view_tag_key, entry.identifier);
        bannerWidget.fillViewWithData(highlightAdapter);
        overviewView.addChildView(bannerWidget);

        bannerWidget.setBannerWidgetCallback(bannerWidgetCallback);
    }

    /**
     * The widget is attached before its delegate configures it. The flag tells the delegate
     * whether this is the first rubric preview configured; for example, two RUBRIC_PREVIEW entries
     * in the first build get true and then false.
     */
    private void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry) {
        overviewView.addSpaceBetweenViews();
        HorizontalCoverListWidget rubricPreviewWidgetView = new HorizontalCoverListWidget(getActivity());
        overviewView.addChildView(rubricPreviewWidgetView);

        RubricPreviewModuleDelegate rubricPreviewTilesDelegate =
                new RubricPreviewModuleDelegate(getContext());
        rubricPreviewTilesDelegate.configureRubricPreviewView(rubricPreviewEntry,
                rubricPreviewWidgetView, isFirstRubricPreview);

        rubricPreviewModuleDelegateList.add(rubricPreviewTilesDelegate);
        isFirstRubricPreview = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList) {
            if (TextUtils.equals(downloadEvent.getIssueContentId(),
                    xlCoverDelegate.getXlCoverRelatedIssue().contentId)) {
                xlCoverDelegate.handleDownloadEvent(downloadEvent);
            }
        }

        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate :
                rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.handleDownloadEvent(downloadEvent);
        }
    }

    /**
     * Banner modules carry a front image and a background image; a click resolves the BannerEntry
     * by identifier in bannerViewCallback and runs its action.
     */
    private void configureBannerView(BannerEntry bannerEntry) {
        overviewView.addSpaceBetweenViews();

        BannerView.BannerViewAdapter bannerViewAdapter = new BannerView.BannerViewAdapter();
        bannerViewAdapter.frontUrl = bannerEntry.frontImageURL;
        bannerViewAdapter.backgroundURL = bannerEntry.backImageUrl;

        BannerView bannerView = new BannerView(getActivity());
        bannerView.setTag(R.string.view_tag_key, bannerEntry.identifier);
        bannerView.fillViewWithData(bannerViewAdapter);
        overviewView.addChildView(bannerView);

        bannerView.setBannerViewCallback(bannerViewCallback);
    }


    /**
     * The "more" button is enabled only when MOZZO_STORE_URL is non-empty, and pressing it opens
     * that URL externally. Item adapters are added in list order, and the clicked index is read
     * back as a position in getAssociatedApplicationList.
     */
    private void configureAssociatedApplicationsView(AssociatedApplicationsEntry associatedApplicationsEntry) {
        overviewView.addSpaceBetweenViews();

        AssociatedApplicationsView.AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        associatedApplicationsViewAdapter.title = associatedApplicationsEntry.title;
        associatedApplicationsViewAdapter.isMoreButtonEnabled = !Utils.isEmptyString(AppParameters.MOZZO_STORE_URL);
        associatedApplicationsViewAdapter.description = associatedApplicationsEntry.description;

        for (AssociatedApplication associatedApplication : associatedApplicationsEntry.getAssociatedApplicationList()) {
            AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter = new AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter();
            associatedApplicationsItemViewAdapter.title = associatedApplication.label;
            associatedApplicationsItemViewAdapter.description = associatedApplication.description;
            associatedApplicationsItemViewAdapter.iconURL = associatedApplication.iconURL;
            associatedApplicationsViewAdapter.addAssociatedApplicationsItemViewAdapter(associatedApplicationsItemViewAdapter);
        }
        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(getContext());
        associatedApplicationsView.fillViewWithData(associatedApplicationsViewAdapter);
        associatedApplicationsView.setTag(R.string.view_tag_key, associatedApplicationsEntry.identifier);
        overviewView.addChildView(associatedApplicationsView);

        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
    }


    private void configureSASBannerView(SASBannerEntry sasBannerEntry) {
        // When the delegate reports SAS hidden for subscribers, the entry produces nothing, not
        // even its spacer.
        if (sasBannerModuleDelegate.isSASHiddenForSubscribers()) {
            return;
        }

        overviewView.addSpaceBetweenViews();

        SASBannerLayout sasBannerView = new SASBannerLayout(getContext());
        // The banner is registered with the shared delegate before being filled with the site id
        // from AppParameters and the entry's page and format ids.
        sasBannerModuleDelegate.addSASBanner(sasBannerView);

        sasBannerView.fillViewWithData(AppParameters.SAS_SITE_ID, sasBannerEntry.pageId, sasBannerEntry.formatId);
        overviewView.addChildView(sasBannerView);
    }


    /**
     * The view is attached before the delegate configures it; the delegate is stored so
     * feed-loaded and unlock events reach it.
     */
    private void configureRSSFeedView(RssFeedEntry rssFeedEntry) {
        overviewView.addSpaceBetweenViews();
        RssFeedView rssFeedView = new RssFeedView(getContext());
        overviewView.addChildView(rssFeedView);
        RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
        rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
        rssFeedModuleDelegateList.add(rssFeedModuleDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Every RSS delegate receives each loaded-feed event.
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
    }


    /**
     * When INFO is the only overview entry, the content is centered, for example one info message
     * on an otherwise empty overview.
     */
    private void configureInfoView(InfoEntry infoEntry) {
        overviewView.addSpaceBetweenViews();

        InfoView.InfoViewAdapter infoViewAdapter = new InfoView.InfoViewAdapter();
        infoViewAdapter.description = infoEntry.description;
        infoViewAdapter.buttonTitle = infoEntry.buttonTitle;
        infoViewAdapter.backgroundURL = infoEntry.backgroundURL;

        InfoView infoView = new InfoView(getContext());
        infoView.fillViewWithData(infoViewAdapter);
        infoView.setTag(R.string.view_tag_key, infoEntry.identifier);
        overviewView.addChildView(infoView);

        if (genericMagDataHolder.getOverviewEntries().size() == 1) {
            overviewView.centerContent();
        }

        infoView.setInfoViewCallback(infoViewCallback);
    }

    /**
     * Links are added in list order; webLinksViewCallback uses the clicked position to index
     * getWebLinkList.
     */
    private void configureWebLinksView(WebLinksEntry webLinksEntry) {
        overviewView.addSpaceBetweenViews();

        WebLinksView.WebLinksViewAdapter webLinksViewAdapter = new WebLinksView.WebLinksViewAdapter();
        webLinksViewAdapter.title = webLinksEntry.title;
        webLinksViewAdapter.description = webLinksEntry.description;

        for (WebLink webLink : webLinksEntry.getWebLinkList()) {
            webLinksViewAdapter.addWebLink(webLink.iconURL, webLink.label);
        }

        WebLinksView webLinksView = new WebLinksView(getContext());
        webLinksView.fillViewWithData(webLinksViewAdapter);
        webLinksView.setTag(R.string.view_tag_key, webLinksEntry.identifier);
        overviewView.addChildView(webLinksView);

        webLinksView.setWebLinksViewCallback(webLinksViewCallback);
    }


    private void configureUserFeedbackView(UserFeedbackEntry entry) {
        // Availability is checked before anything is added, so an unavailable module leaves
        // neither a view nor a spacer.
        userFeedbackModuleDelegate = new UserFeedbackModuleDelegate(getActivity());

        boolean isUserFeedbackEnabled = userFeedbackModuleDelegate.isUserFeedbackAvailable();

        if (!isUserFeedbackEnabled) return;

        overviewView.addSpaceBetweenViews();
        UserFeedbackView userFeedbackView = new UserFeedbackView(getActivity());
        userFeedbackModuleDelegate.configureUserFeedbackView(entry, userFeedbackView);
        overviewView.addChildView(userFeedbackView);
    }


    /**
     * Each header button maps to a fixed UIAction type with no parameters.
     */
    private OverviewView.OverviewViewCallback overviewViewCallback = new OverviewView.OverviewViewCallback() {
        @Override
        public void onEditorLoginButtonClicked() {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }

        @Override
        public void onSearchButtonClicked() {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        }

        @Override
        public void onCorporateConnectionButtonClicked() {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
        }
    };

    /**
     * The issue is resolved through the entry's contentId at click time, so it reflects the
     * current data; nil issues open nothing.
     */
    private ALaUneView.ALaUneViewCallback aLaUneViewCallback = new ALaUneView.ALaUneViewCallback() {
        @Override
        public void onDetailsButtonPressed(String identifier) {

            if (getAlaUneIssue(identifier).isNil()) return;

            UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            action.addParameter("contentId", getAlaUneIssue(identifier).contentId);
            UIActionManager.performUIAction(getContext(), action);
        }

        // Returns a new Issue when the identifier matches no entry; the caller then checks the
        // result with isNil before using it.
        private Issue getAlaUneIssue(String identifier) {

            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil())
                return new Issue();

            ALaUneEntry aLaUneEntry = (ALaUneEntry) genericMagDataHolder.getOverviewEntryById(identifier);
            return genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
        }
    };

    private RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback =
            new RubricShortcutsView.RubricShortcutsViewCallback() {
                @Override
                public void onLinkClicked(String rubricId) {
                    UIAction action = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
                    action.addParameter("rubricId", rubricId);
                    UIActionManager.performUIAction(getContext(), action);
                }
            };


    /**
     * The HighlightEntry is looked up at click time. For internal web pages, the entry title is
     * set as the fullscreen_fragment parameter on the action stored in the entry itself before
     * that action runs.
     */
    private BannerWidget.BannerWidgetCallback bannerWidgetCallback = new BannerWidget.BannerWidgetCallback() {
        @Override
        public void onButtonClicked(String identifier) {
            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
                return;
            }

            HighlightEntry highlightEntry = (HighlightEntry) genericMagDataHolder.getOverviewEntryById(identifier);

            if (highlightEntry.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
                highlightEntry.action.addParameter(
                        "fullscreen_fragment", highlightEntry.title);
            }
            UIActionManager.performUIAction(getActivity(), highlightEntry.action);
        }
    };

    /**
     * The push activation banner always opens the settings view and ignores the tag it is given.
     */
    private BannerWidget.BannerWidgetCallback activatePushBannerCallback = new BannerWidget.BannerWidgetCallback() {
        @Override
        public void onButtonClicked(String viewTag) {
            UIActionManager.performUIAction(getActivity(), new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
        }
    };

    /**
     * Starts true, so only the first rubric preview configured receives true;
     * configureRubricPreviewView sets it to false afterwards.
     */
    private boolean isFirstRubricPreview = true;

    /**
     * The entry is resolved by identifier at click time; a nil lookup does nothing instead of
     * casting.
     */
    private BannerView.BannerViewCallback bannerViewCallback = new BannerView.BannerViewCallback() {
        @Override
        public void onBannerClicked(String bannerViewIdentifier) {
            if (genericMagDataHolder.getOverviewEntryById(bannerViewIdentifier).isNil()) {
                return;
            }

            BannerEntry bannerEntry = (BannerEntry) genericMagDataHolder.getOverviewEntryById(bannerViewIdentifier);
            UIActionManager.performUIAction(getActivity(), bannerEntry.action);
        }
    };

    /**
     * The plus button ignores the identifier and always opens the store URL from AppParameters in
     * an external browser.
     */
    private AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = new AssociatedApplicationsView.AssociatedApplicationsViewCallback() {
        @Override
        public void onPlusButtonClicked(String associatedApplicationsIdentifier) {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            action.addParameter("action_url", AppParameters.MOZZO_STORE_URL);
            UIActionManager.performUIAction(getActivity(), action);
        }

        @Override
        public void onItemClickedAtIndex(String associatedApplicationsIdentifier, int index) {
            if (genericMagDataHolder.getOverviewEntryById(associatedApplicationsIdentifier).isNil()) {
                return;
            }
            AssociatedApplicationsEntry associatedApplicationsEntry =
                    (AssociatedApplicationsEntry) genericMagDataHolder.getOverviewEntryById(associatedApplicationsIdentifier);
            UIActionManager.performUIAction(getContext(), associatedApplicationsEntry.getAssociatedApplicationList().get(index).action);

            AnalyticTag associatedAppTag = AnalyticTag.newInstance("application_associ\u00e9e_ouverte");
            associatedAppTag.addParameter("url",
                    associatedApplicationsEntry.getAssociatedApplicationList().get(index).action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(associatedAppTag);
        }
    };


    /**
     * A nil lookup does nothing; otherwise the InfoEntry's own action runs.
     */
    private InfoView.InfoViewCallback infoViewCallback = new InfoView.InfoViewCallback() {
        @Override
        public void onButtonClicked(String identifier) {
            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
                return;
            }

            InfoEntry infoEntry = (InfoEntry) genericMagDataHolder.getOverviewEntryById(identifier);
            UIActionManager.performUIAction(getActivity(), infoEntry.action);
        }
    };

    private WebLinksView.WebLinksViewCallback webLinksViewCallback = new WebLinksView.WebLinksViewCallback() {
        // The position must be valid in getWebLinkList. Internal web pages get the link label as
        // the fullscreen_fragment parameter on the stored action, and an analytics tag with the
        // link's action_url follows the action.
        @Override
        public void onLinkClicked(String identifier, int position) {
            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
                return;
            }

            WebLinksEntry webLinksEntry = (WebLinksEntry) genericMagDataHolder.getOverviewEntryById(identifier);

            WebLink weblink = webLinksEntry.getWebLinkList().get(position);

            if (weblink.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
                weblink.action.addParameter(
                        "fullscreen_fragment", webLinksEntry.getWebLinkList().get(position).label);
            }
            UIActionManager.performUIAction(getActivity(), weblink.action);

            AnalyticTag usedWebLinkTag = AnalyticTag.newInstance("lien_web_ouvert");
            usedWebLinkTag.addParameter("url",
                    weblink.action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(usedWebLinkTag);
        }
    };
    
    /**
     * Pairs with the register call in onCreate; after this, no subscribed handler is called.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}

/*
 * Shows the detail screen for one issue, found by content id from the launching intent or the
 * saved state. It builds the cover plus optional extract, supplement and suggestion lists into one
 * view adapter and hands it to the layout. The activity registers on the default EventBus in
 * onCreate and unregisters in onDestroy, and its handlers for price, unlock, billing and download
 * events run on the main thread. Those handlers refresh the cover delegate and the supplement and
 * suggestion lists. Clicks from the three horizontal lists all arrive through one callback and are
 * told apart by the tag string set on each list. The fields issue, suggestedIssueList and
 * extractList are filled in onCreate and later read by the callbacks and event handlers.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsContentView;
import com.melvarex.views.cover.IssueDetailsLayout;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IssueDetailsActivity extends AppCompatActivity {

    // Member variables

    private GenericMagDataHolder genericMagDataHolder;
    /**
     * The shared helper instances are all fetched from their static accessors in onCreate, so
     * callbacks and event handlers can only use them after onCreate has run.
     */
    private SecureDataHandler secureDataHandler;
    private DownloadManager downloadManager;
    private LocalStorageManager localStorageManager;
    private WorkerFragment workerFragment;
    private IssueDetailsLayout issueDetailsLayout;
    private OnBillingEventAction onBillingEventAction;
    /**
     * Looked up from selectedContentId in onCreate. It is dereferenced there without a null check,
     * and analytics, sharing, click routing and event handling all read its fields.
     */
    private Issue issue;
    /**
     * Created at the end of onCreate by downloadIssueCover. The share button asks it whether the
     * cover file is cached so it can attach that file.
     */
    private ImageFetcher imageFetcher;
    /**
     * Written to the saved state and read back in onCreate, so a recreated activity, for example
     * after rotation, shows the same issue.
     */
    private String selectedContentId;
    private IssueRubric associatedRubric;
    /**
     * Filled by configureSuggestionList, and the suggestions cover list is built from it in the
     * same order. A position in that list is therefore used directly as an index here.
     */
    private List<Issue> suggestedIssueList;
    /**
     * Rebuilt by configureExtractsList and passed whole to the slideshow, so slideshow positions
     * match the extracts list positions.
     */
    private ArrayList<ExtractsSlideshowFragment.IssueExtract> extractList;
    /**
     * Must exist before configureCover runs, because configureCover calls configureViewWithData on
     * it.
     */
    private XlCoverDelegate xlCoverDelegate;

    /**
     * True only between onResume and onPause. Billing UI such as progress dismissal and billing
     * event handling is skipped while it is false.
     */
    private boolean isVisibleToUser;

    // Constants

    static private String EXTRACTS_TAG_NAME = "extract_tag";
    /**
     * Each tag is set as the view tag of one horizontal list and compared against tagValue in
     * onItemClickedAtIndex to decide which list was tapped.
     */
    static private String SUPPLEMENT_TAG_NAME = "supplement_tag";
    static private String SUGGESTION_TAG_NAME = "suggestion_tag";

    // View Callbacks

    private IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback = new IssueDetailsLayout.IssueDetailsLayoutCallback() {

        @Override
        public void onBackButtonPressed() {
            IssueDetailsActivity.this.finish();
        }

        @Override
        public void onShareButtonPressed() {
            // Share Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard MIME type lets the chooser offer apps for a message that may or may not
            // carry an image stream.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(com.melvarex.fcad.R.string.app_name)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_edition_message, issue.issueName, getString(com.melvarex.fcad.R.string.app_name), AppParameters.SHARE_APP_URL));
            // The cover image is attached only when the fetcher reports it already downloaded;
            // otherwise the share carries only the subject and text.
            if (imageFetcher.isImageDownloaded()) {
                // FileProvider builds a content URI for the cached cover file. Its authority, the
                // package name plus ".provider", must match a provider the app declares, or
                // getUriForFile throws.
                Uri URI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(imageFetcher.getImageFilePath()));
                shareIntent.putExtra(Intent.EXTRA_STREAM, URI);
            }
            //Ouvrir chooser pour choisir l'app dans laquelle on envoie le partage
            IssueDetailsActivity.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.select_app_to_share)));
            // The tag is sent once the chooser has been started, whether or not the user then
            // picks an app.
            IssueDetailsActivity.this.sendAnalyticTag("édition_partagée");
        }
    };

    /**
     * Attached to the layer of every supplement cover. Stop and restart act on the download
     * manager's current download, not on the tapped supplement.
     */
    private CoverLayerView.CoverLayerViewCallback supplementsLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {

        public void onStopDownloadButtonClicked() {
            // Stops only when a download is running, so a tap while idle does nothing.
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                // Resumes whatever issue the manager reports as currently downloading, and only
                // while no download is running.
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }

    };

    /**
     * One callback serves all three lists. tagValue is matched against the tag constants, and a
     * value matching none of them does nothing.
     */
    private HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback = new HorizontalCoverListWidget.HorizontalCoverListCallback() {
        @Override
        public void onPlusButtonClicked(String tagValue) {

        }

        @Override
        public void onItemClickedAtIndex(String tagValue, int index) {

            // Extracts open as a slideshow dialog that gets the whole extract list and starts at
            // the tapped position.
            if (TextUtils.equals(EXTRACTS_TAG_NAME, tagValue)) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("extracts_list", extractList);
                bundle.putInt("extract_position", index);
                FragmentTransaction ft = IssueDetailsActivity.this.getSupportFragmentManager().beginTransaction();
                ExtractsSlideshowFragment extractsFragment = ExtractsSlideshowFragment.newInstance();
                extractsFragment.setArguments(bundle);
                extractsFragment.show(ft, "extracts_fragment");
            } else if (TextUtils.equals(SUPPLEMENT_TAG_NAME, tagValue)) {

                // Supplements can only be opened when the parent issue is owned. Otherwise a
                // dialog offers to buy the parent issue, not the supplement.
                if(secureDataHandler.isIssueOwned(issue)) {
                    // Returns early when the index is past the end of the supplements list,
                    // leaving nothing to open.
                    if (index >= issue.getSupplementsList().size()) { return; }
                    Issue supplementIssue = issue.getSupplementsList().get(index);
                    // A supplement already in local storage is opened for reading. Otherwise every
                    // part is marked for download and a download is started.
                    if(localStorageManager.isIssueOnStorage(supplementIssue)) {
                        new ReadIssueAction(IssueDetailsActivity.this).execute(supplementIssue);
                    } else {
                        supplementIssue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                        DownloadIssueAction.execute(IssueDetailsActivity.this, supplementIssue);
                    }
                } else {
                    MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(IssueDetailsActivity.this)
                            .withTitle(getString(com.melvarex.fcad.R.string.app_name))
                            .withMessage(getString(R.string.buy_issue_to_access_supplement));
                            // The purchase uses the parent issue's content id, product id and item
                            // type, matching the dialog message that the issue must be bought to
                            // reach its supplements.
                            materialDialogBuilder.setPositiveButton(R.string.purchase, new Runnable() {
                                @Override
                                public void run() {
                                    workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
                                }
                            });

                    materialDialogBuilder.build().showDialog();
                }
            } else if (TextUtils.equals(SUGGESTION_TAG_NAME, tagValue)) {
                // A suggestion opens another issue details view through a UIAction that carries
                // the suggested issue's content id.
                UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
                action.addParameter("contentId", suggestedIssueList.get(index).contentId);
                UIActionManager.performUIAction(IssueDetailsActivity.this, action);
            }
        }
    };

    // --------------------------
    // Overriding the Activity API
    // --------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, these flags let the layout draw under the system bars while
            // keeping insets stable.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Load Layout
        setContentView(R.layout.issue_details_activity);

        // Get Layout
        issueDetailsLayout = findViewById(R.id.issue_details_layout);

        // Set callback
        issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);

        // Registered here and unregistered in onDestroy, so events reach this activity only during
        // that span.
        EventBus.getDefault().register(this);

        // Get data
        if (savedInstanceState == null) {
            // On first launch the content id comes from the intent extra; after recreation it
            // comes from the saved state.
            selectedContentId = getIntent().getStringExtra("contentId");
        } else {
            selectedContentId = savedInstanceState.getString("contentId");
        }
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        downloadManager = DownloadManager.getDownloadManager();
        workerFragment = WorkerFragment.getWorkerFragment();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

        // Init
        onBillingEventAction = new OnBillingEventAction(this);

        // Everything below, including the view setup, reads this issue.
        issue = genericMagDataHolder.getIssueByContentId(selectedContentId);
        suggestedIssueList = new ArrayList<>();
        extractList = new ArrayList<>();

        IssueDetailsContentView.IssueDetailsViewAdapter viewAdapter = new IssueDetailsContentView.IssueDetailsViewAdapter();

        // The delegate wraps the layout's cover image, cover layer, preview button and main action
        // button. The event handlers later refresh these views through it.
        xlCoverDelegate = new XlCoverDelegate(issueDetailsLayout.getCoverImageView(), issueDetailsLayout.getCoverLayerView(), issueDetailsLayout.getPreviewButtonTextView(), issueDetailsLayout.getMainActionButtonTextView());
        configureCover(issue, viewAdapter);

        // Add other data to view adapter
        viewAdapter.enrichmentAvailable = issue.hasEnrichment;
        viewAdapter.reflowAvailable = issue.hasReflow;

        // Load Extracts List
        associatedRubric =  genericMagDataHolder.getRubricForContentId(issue.contentId);
        // The extracts section is enabled and filled only when the issue lists extract pages.
        if (!issue.getExtractPagesList().isEmpty()) {
            viewAdapter.extractListAvailable = true;
            configureExtractsList(viewAdapter);
        }

        // Load Supplement List
        if (!issue.getSupplementsList().isEmpty()) {
            viewAdapter.supplementListAvailable = true;
            configureSupplementList(viewAdapter);

        }

        // Load Suggestion List
        if (associatedRubric.getIssueCount() > 1) {
            viewAdapter.suggestionsListAvailable = true;
            configureSuggestionList(viewAdapter, associatedRubric);
        }

        // Load Data in layout
        issueDetailsLayout.fillViewWithData(viewAdapter);

        // Fetches the cover file that the share button later attaches.
        downloadIssueCover();

        sendAnalyticTag("fiche_édition_ouverte");
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisibleToUser = true;
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so billing handling stops as soon as pausing
        // begins.
        isVisibleToUser = false;
        super.onPause();
    }

    /**
     * Each tag carries the issue's publisher code and content id. It is used for the screen
     * opening and for sharing.
     */
    private void sendAnalyticTag(String tagName) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(tagName);
        analyticTag.addParameter("code", issue.idForPublisher);
        analyticTag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    // Save & Recall state (in case of OS interruption, e.g. screen rotation)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Add keys for all expected data
        outState.putString("contentId", selectedContentId);
    }

    // -----------------------------
    // Overriding the OnEventBus API
    // -----------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent event) {
        // The main button title is refreshed only when the price query reports new data.
        if (event.areNewDataAvailable()) {
            xlCoverDelegate.refreshMainButtonTitle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(final UnlockContentEvent event) {
        // A pending progress message is dismissed only while the screen is visible. The cover
        // buttons and both lists are refreshed either way.
        if (isVisibleToUser) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        // in case the purchased item is the one presented in the cover
        xlCoverDelegate.configureButtons();
        // in case one of the supplements has been purchased (owned)
        handleUnlockContentEvent(issueDetailsLayout.getSupplementsHorizontalListView(), issue.getSupplementsList());
        // in case one of the suggested issues has been purchased
        handleUnlockContentEvent(issueDetailsLayout.getSuggestionsHorizontalListView(), suggestedIssueList);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        // Billing events that arrive while the activity is not visible are dropped, not queued.
        if (isVisibleToUser) {
            onBillingEventAction.handleBillingEvent(event, issueDetailsLayout);
        }
    }

    public void handleUnlockContentEvent(HorizontalCoverListWidget horizontalCoverList, List<Issue> issues) {
        HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter = horizontalCoverList.getHorizontalCoverListAdapter();
        if (horizontalCoverListAdapter == null) { return; }
        List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapterList = horizontalCoverListAdapter.getCoverViewAdaptersList();
        // Rebuilds every cover from the issue at the same position, so the issues list must match
        // the adapter list in order and length; the layer callback is carried over from the old
        // adapter, as in refreshCovers.
        for (int i = 0; i < issueCoverViewAdapterList.size(); i++) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issues.get(i));
            IssueCoverView.IssueCoverViewAdapter adapter = binderVisitor.getFullAdapterForCoverThumb();
            adapter.coverLayerViewAdapter.coverLayerViewCallback = issueCoverViewAdapterList.get(i).coverLayerViewAdapter.coverLayerViewCallback;
            horizontalCoverListAdapter.getCoverViewAdaptersList().set(i, adapter);
        }
        // The view is refilled once, after every adapter has been replaced.
        horizontalCoverList.fillViewWithData(horizontalCoverListAdapter);
    }

    // --------------------
    // Other Private methods
    // --------------------

    // Configure

    private void configureCover(Issue issue, IssueDetailsContentView.IssueDetailsViewAdapter viewAdapter) {
        // Passes the normal, HD and spare HD cover URLs together with the cover timestamp to the
        // layout.
        issueDetailsLayout.loadCover(issue.coverURL, issue.coverHDURL, issue.coverHDSpareURL, issue.coverTimestamp);
        viewAdapter.title = issue.issueName;
        viewAdapter.date = Utils.formatDateString(issue.publicationDate);
        xlCoverDelegate.configureViewWithData(issue);
    }

    private void configureExtractsList(IssueDetailsContentView.IssueDetailsViewAdapter viewAdapter) {
        issueDetailsLayout.getExtractsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
        issueDetailsLayout.getExtractsHorizontalListView().setTag(R.string.view_tag_key, EXTRACTS_TAG_NAME);
        // Configure view adapter
        viewAdapter.extractsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        // Clearing the list first keeps repeated calls from appending duplicate extracts.
        if(!extractList.isEmpty()) { extractList.clear(); }
        for (int pageIndex : issue.getExtractPagesList()) {
            // Extract pages are stored 1-based, while the thumbnail URL helpers take a 0-based
            // index. For example, page 3 becomes index 2 for both URLs, and its label is formatted
            // with 2 + 1 = 3.
            pageIndex = pageIndex - 1;
            String highResURL = Utils.getHDThumbUrlForIssueAtPageIndex(issue, pageIndex);
            ExtractsSlideshowFragment.IssueExtract extract = new ExtractsSlideshowFragment.IssueExtract(highResURL, String.format(Locale.getDefault(), getString(R.string.page_number), pageIndex + 1));
            extractList.add(extract);
            IssueCoverView.IssueCoverViewAdapter coverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();
            coverViewAdapter.coverURL = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, pageIndex);
            // The thumbnail title reuses the extract label, so the list and the slideshow show the
            // same page text.
            coverViewAdapter.title = extract.getLabel();
            viewAdapter.extractsHorizontalCoverListAdapter.addCoverViewAdapter(coverViewAdapter);
        }

    }

    private void configureSupplementList(IssueDetailsContentView.IssueDetailsViewAdapter viewAdapter) {
        // Configure view adapter
        issueDetailsLayout.getSupplementsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
        issueDetailsLayout.getSupplementsHorizontalListView().setTag(R.string.view_tag_key, SUPPLEMENT_TAG_NAME);
        viewAdapter.supplementsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        // The title and description pick their plural forms from the supplement count. The
        // description also formats that count into its text, so 2 supplements yields the plural
        // form filled with 2.
        viewAdapter.supplementsHorizontalCoverListAdapter.title = getResources().getQuantityString(R.plurals.associated_supplements, issue.getSupplementsList().size());
        viewAdapter.supplementsHorizontalCoverListAdapter.description = String.format(Locale.getDefault(), getResources().getQuantityString(R.plurals.discover_supplements, issue.getSupplementsList().size()), issue.getSupplementsList().size());
        for (Issue supplement : issue.getSupplementsList()) {
            IssueBinderVisitor supplementBinderVisitor = new IssueBinderVisitor(supplement);
            IssueCoverView.IssueCoverViewAdapter coverViewAdapter = supplementBinderVisitor.getFullAdapterForCoverThumb();
            // Each supplement cover gets the stop and restart callback. refreshCovers and
            // handleUnlockContentEvent carry it over when they rebuild covers.
            coverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = supplementsLayerViewCallback;
            viewAdapter.supplementsHorizontalCoverListAdapter.addCoverViewAdapter(coverViewAdapter);
        }
    }

    private void configureSuggestionList(IssueDetailsContentView.IssueDetailsViewAdapter viewAdapter, IssueRubric associatedRubric) {
        issueDetailsLayout.getSuggestionsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
        issueDetailsLayout.getSuggestionsHorizontalListView().setTag(R.string.view_tag_key, SUGGESTION_TAG_NAME);

        // Checks at most the first min(issue count, display range) related ids. With 10 issues and
        // a range of 6, ids 0 to 5 are examined. This yields up to 6 suggestions, or up to 5 if
        // the current issue is among them.
        for (int i = 0; i < associatedRubric.getIssueCount() && i < associatedRubric.getOverviewIssueDisplayRange(); i++) {
            Issue suggestion = genericMagDataHolder.getIssueByContentId(associatedRubric.getRelatedContentIdsList().get(i));
            // Skips results that report isNil and the current issue itself, so the list never
            // suggests the issue being shown.
            if (!suggestion.isNil() && !suggestion.equals(issue)) {
                suggestedIssueList.add(suggestion);
            }
        }
        // Configure view adapter
        viewAdapter.suggestionsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        for(Issue suggestion : suggestedIssueList) {
            viewAdapter.suggestionsHorizontalCoverListAdapter.addCoverViewAdapter(new IssueBinderVisitor(suggestion).getFullAdapterForCoverThumb());
        }
    }

    private void downloadIssueCover() {
        // The fetcher targets the issue's regular cover URL and timestamp and stores the image as
        // JPEG.
        imageFetcher = new ImageFetcher(this, issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);
        // Loads only when no downloaded copy exists yet, so reopening the screen reuses the cached
        // file.
        if(!imageFetcher.isImageDownloaded()) { imageFetcher.loadImage();}
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        // The cover delegate sees every download event. Each list then receives the event along
        // with the issue's position in that list, or -1 when the issue is not in it.
        xlCoverDelegate.handleDownloadEvent(event);
        HorizontalCoverListWidget horizontalCoverList = issueDetailsLayout.getSupplementsHorizontalListView();
        handleDownloadEvent(horizontalCoverList, event, issue.getSupplementsList(), getSupplementIndexByContentId(event.getIssueContentId()));
        horizontalCoverList = issueDetailsLayout.getSuggestionsHorizontalListView();
        // The suggestion position is looked up by the rubric over suggestedIssueList, not over the
        // rubric's own issues, so it matches the cover list positions.
        handleDownloadEvent(horizontalCoverList, event, suggestedIssueList, associatedRubric.getIssueIndexByContentId(suggestedIssueList, event.getIssueContentId()));
    }

    private void handleDownloadEvent(HorizontalCoverListWidget horizontalCoverList, IssueDownloadEvent event, List<Issue> issues, int itemIndex) {

        // Any state other than RUNNING rebuilds every cover of the list from its issues, so
        // ownership and storage changes show. This happens even when the event's issue is not in
        // the list.
        if(event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
            refreshCovers(horizontalCoverList, issues);
            return;
        }
        // While running, only the matching cover is updated, and an index of -1 means the issue is
        // not in this list.
        if (itemIndex < 0) { return; }
        IssueCoverView coverView = horizontalCoverList.getCoverViewAtIndex(itemIndex);
        DownloadEventVisitor visitor = new DownloadEventVisitor(event);
        // The visitor applies the running event's data to the single matching cover view.
        visitor.visit(coverView);

    }

    private void refreshCovers(HorizontalCoverListWidget horizontalCoverList, List<Issue> issues) {
        // Returns without changes when the widget holds no adapter.
        HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter = horizontalCoverList.getHorizontalCoverListAdapter();
        if (horizontalCoverListAdapter == null) { return; }
        IssueBinderVisitor binderVisitor;
        IssueCoverView.IssueCoverViewAdapter adapter;
        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdapterList = horizontalCoverListAdapter.getCoverViewAdaptersList();
        for(int i = 0; i < coverViewAdapterList.size(); i++) {
            binderVisitor = new IssueBinderVisitor(issues.get(i));
            adapter = binderVisitor.getFullAdapterForCoverThumb();
            // Carries the old cover's layer callback into the new adapter, so supplement covers
            // keep their stop and restart buttons after a refresh.
            adapter.coverLayerViewAdapter.coverLayerViewCallback = coverViewAdapterList.get(i).coverLayerViewAdapter.coverLayerViewCallback;
            horizontalCoverListAdapter.getCoverViewAdaptersList().set(i, adapter);
        }
        horizontalCoverList.fillViewWithData(horizontalCoverListAdapter);
    }

    // Other

    public int getSupplementIndexByContentId(String contentId) {
        // A linear search that returns the first supplement whose content id matches, or -1 when
        // none matches. getSupplementsList is called again on each step.
        for(int i = 0; i < issue.getSupplementsList().size(); i++) {
            if((TextUtils.equals(issue.getSupplementsList().get(i).contentId, contentId))){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void finish() {
        // Only delegates to the default finish.
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy ensures no further events reach the handlers of a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

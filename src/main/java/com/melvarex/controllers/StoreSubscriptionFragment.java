/*
 * Shows a full-screen dialog that lists store subscriptions in two groups: those the user holds a
 * still-valid purchase for, and visible ones that can be bought. When the activity is created, it
 * splits the model's subscriptions using the stored purchase records, chooses header or cover art,
 * builds one row adapter per subscription and hands them to the view, then asks the worker
 * fragment for billing details of the buyable products. EventBus handlers, registered from attach
 * to detach, rebuild the rows when prices arrive or content unlocks, and pass billing events on
 * while the dialog is resumed. Tapping a buyable row opens a terms popup for that product.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreSubscriptionItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.StoreSubscriptionView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoreSubscriptionFragment extends AppCompatDialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog window gets no title bar and uses the full-screen theme; onCreateDialog picks
		// this up through getTheme().
		setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();

		// Only fillSubscriptionListFromModel appends to this list, and it never clears it. It is
		// read only once, in onActivityCreated.
		productIdsToQuery = new ArrayList<>();

		storeSubscriptionViewAdapter = new StoreSubscriptionView.StoreSubscriptionViewAdapter();
		storeSubscriptionItemViewAdapterList = new ArrayList<>();

        availableForPurchaseSubscriptionList = new ArrayList<>();
        ownedSubscriptionList = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the dialog attaches the returned view itself.
		storeSubscriptionView = (StoreSubscriptionView) inflater.inflate(R.layout.store_subscription_layout, container, false);
		storeSubscriptionView.setStoreSubscriptionViewCallback(storeSubscriptionViewCallback);
		return storeSubscriptionView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The handlers use this object only while isVisibleToUser is true. onResume sets that flag
		// after this line has run, so events that arrive earlier never touch it while it is still
		// null.
		onBillingEventAction = new OnBillingEventAction(getContext());
        // This must run before fillAdaptersWithData and before the product query, because it fills
        // both subscription lists and productIdsToQuery.
        fillSubscriptionListFromModel();

		// A configured header URL replaces the three-cover collage. Covers are only picked when no
		// header URL is set.
		if (Utils.isEmptyString(AppParameters.STORE_SUBSCRIPTION_HEADER_URL)) {
			chooseCovers(genericMagDataHolder, storeSubscriptionViewAdapter);
		} else {
			storeSubscriptionViewAdapter.headerUrl = AppParameters.STORE_SUBSCRIPTION_HEADER_URL;
		}

		fillAdaptersWithData();

		// The ids come only from visible subscriptions that are not owned. If there are none, no
		// billing query is sent.
		if (!productIdsToQuery.isEmpty()) {
			WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdsToQuery);
		}

		// analytics
		AnalyticTag tag = AnalyticTag.newInstance("offres_abonnements_affich\u00e9es");
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
	}

	/**
	 * Splits the model's subscriptions into two lists. A subscription with a valid purchase goes
	 * to owned, even if it is not visible. One with no purchase or an expired one goes to
	 * purchasable only if it is visible, and its product id is queued for the price query. A
	 * hidden, unowned subscription is dropped.
	 */
	private void fillSubscriptionListFromModel() {
	    if (!ownedSubscriptionList.isEmpty()) {
            ownedSubscriptionList.clear();
        }
        if (!availableForPurchaseSubscriptionList.isEmpty()) {
            availableForPurchaseSubscriptionList.clear();
        }

        for (StoreSubscription eachSubscriptionFromModel : genericMagDataHolder.getStoreSubscriptionsList()) {
            PurchasedSubscription purchasedSubscriptionMatchingProductId = secureDataHandler.getPurchasedSubscriptionByProductId(eachSubscriptionFromModel.productId);
            if (!purchasedSubscriptionMatchingProductId.isNil() && purchasedSubscriptionMatchingProductId.isSubscriptionStillValid()) {
                ownedSubscriptionList.add(eachSubscriptionFromModel);
            } else {
                if (eachSubscriptionFromModel.visible) {
                    availableForPurchaseSubscriptionList.add(eachSubscriptionFromModel);
                    productIdsToQuery.add(eachSubscriptionFromModel.productId);
                }
            }
        }

        // This tells the view how many owned rows follow the separator.
        storeSubscriptionViewAdapter.ownedItemCount = ownedSubscriptionList.size();
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Paired with the unregister call in onDetach, so events reach the fragment only while it
		// is attached.
		EventBus.getDefault().register(this);
	}

	/**
	 * Cover 1 comes from getALaUneIssue. Covers 2 and 3 come from the loaded issues after a
	 * shuffle. With one loaded issue, both use that issue. With two or more, they use the first
	 * two after shuffling, so they differ on each showing.
	 */
	private void chooseCovers(GenericMagDataHolder model, StoreSubscriptionView.StoreSubscriptionViewAdapter adapter) {
		Issue coverSource1 = getALaUneIssue();
		// coverSource1 may be a nil Issue. Its fields are copied as they are.
		adapter.coverUrl1 = coverSource1.coverURL;
		adapter.coverSpareUrl1 = coverSource1.coverSpareURL;
		adapter.cover1Timestamp = coverSource1.coverTimestamp;

		List<Issue> loadedIssues = model.getLoadedIssuesList();
		// The shuffle reorders the list returned by getLoadedIssuesList in place.
		Collections.shuffle(loadedIssues);

		// get(0) throws on an empty list rather than returning null, so with no loaded issue
		// covers 2 and 3 stay empty.
		if (loadedIssues.isEmpty()) {
			return;
		}
		Issue coverSource2 = loadedIssues.get(0);
		if (coverSource2 != null) {
			adapter.coverUrl2 = coverSource2.coverURL;
			adapter.coverSpareUrl2 = coverSource2.coverSpareURL;
			adapter.cover2Timestamp = coverSource2.coverTimestamp;
		}

		// For example, a list of size 1 gives index 0, so cover 3 repeats cover 2. A list of size
		// 3 gives index 1.
		Issue coverSource3 = loadedIssues.get(loadedIssues.size() == 1 ? 0 : 1);
		if (coverSource3 != null) {
			adapter.coverUrl3 = coverSource3.coverURL;
			adapter.coverSpareUrl3 = coverSource3.coverSpareURL;
			adapter.cover3Timestamp = coverSource3.coverTimestamp;
		}
	}

	/**
	 * Walks every overview entry without stopping, so the last A_LA_UNE entry decides the result.
	 * If that lookup gives a nil issue, it falls back to the first displayed content of the first
	 * RUBRIC_PREVIEW entry. Otherwise it returns the empty Issue created below.
	 */
	private Issue getALaUneIssue() {
		Issue coverSourceIssue = new Issue();

		for (OverviewEntry eachEntry : genericMagDataHolder.getOverviewEntries()) {
			if (eachEntry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
				ALaUneEntry aLaUneEntry = (ALaUneEntry)eachEntry;
				coverSourceIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
			}
		}

		// Si pas de A la Une, on cherche une rubrique preview
		if (coverSourceIssue.isNil()) {
			for (OverviewEntry eachEntry : genericMagDataHolder.getOverviewEntries()) {
				if (eachEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
					RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) eachEntry;
					coverSourceIssue = genericMagDataHolder.getIssueByContentId(rubricPreviewEntry.getDisplayedContentIds().get(0));
					break;
				}
			}
		}

		return coverSourceIssue;
	}

	/**
	 * Appends the purchasable rows first, then a null separator, then the owned rows. A
	 * purchasable row's index therefore equals its index in availableForPurchaseSubscriptionList,
	 * which onItemClickedAtIndex relies on. Every caller starts with an empty adapter list,
	 * because appending to an existing list would repeat the rows.
	 */
	private void fillAdaptersWithData() {
		// subscribe cells
	    for (StoreSubscription eachStoreSubscription : availableForPurchaseSubscriptionList) {
			StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter subscriptionItemViewAdapter = new StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter();

			subscriptionItemViewAdapter.title = resolveSubscribeToPeriodTitle(eachStoreSubscription.periodicity);
			subscriptionItemViewAdapter.description = resolveDescription(eachStoreSubscription.associatedRubricIds);
			// This may be empty until the price query stores results. A later
			// QueryPriceResultEvent rebuilds the rows with the stored price.
			subscriptionItemViewAdapter.price = secureDataHandler.getPriceForProductId(eachStoreSubscription.productId);

			int trialPeriodInDays = secureDataHandler.getTrialPeriodForProductId(eachStoreSubscription.productId);
			subscriptionItemViewAdapter.isTrialPeriodVisible = (trialPeriodInDays > 0);
			// The text is always built, even for a trial of 0 days; isTrialPeriodVisible hides it
			// then. For example, 7 days selects the plural form of the days string, passing 7 as
			// its argument.
			subscriptionItemViewAdapter.trialPeriod = getString(R.string.trial_period, getResources().getQuantityString(R.plurals.days, trialPeriodInDays, trialPeriodInDays));

			subscriptionItemViewAdapter.isOwned = false;
			storeSubscriptionItemViewAdapterList.add(subscriptionItemViewAdapter);
		}

		if (!ownedSubscriptionList.isEmpty()) {
            // The null entry marks the separator between the two sections. It is added only when
            // at least one subscription is owned.
            storeSubscriptionItemViewAdapterList.add(null);
        }

        // owned cells
        for (StoreSubscription eachStoreSubscription : ownedSubscriptionList) {
            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter subscriptionOwnedItemViewAdapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();

            subscriptionOwnedItemViewAdapter.title = resolveOwnedSubscriptionTitle(eachStoreSubscription.periodicity);

            PurchasedSubscription purchasedSubscriptionForProductId = secureDataHandler.getPurchasedSubscriptionByProductId(eachStoreSubscription.productId);
            // If the purchase record is gone since the split, the owned row is skipped, but the
            // separator added above stays.
            if (purchasedSubscriptionForProductId.isNil()) {
                continue;
            }
            // The result is the expire_in text with the formatted end date. For an auto-renewing
            // purchase, a space and the auto_renewal text follow.
            StringBuilder validityAndRenewal = new StringBuilder(getString(R.string.expire_in, Utils.formatDateString(purchasedSubscriptionForProductId.getEndDate())));
            if (purchasedSubscriptionForProductId.isAutoRenewing()) {
                validityAndRenewal.append(" ").append(getString(R.string.auto_renewal));
            }
            subscriptionOwnedItemViewAdapter.validity = validityAndRenewal.toString();

            subscriptionOwnedItemViewAdapter.content = resolveDescription(eachStoreSubscription.associatedRubricIds);
            subscriptionOwnedItemViewAdapter.isOwned = true;
            storeSubscriptionItemViewAdapterList.add(subscriptionOwnedItemViewAdapter);
        }

		storeSubscriptionView.fillViewWithData(storeSubscriptionViewAdapter, storeSubscriptionItemViewAdapterList);
	}

	@Override
	public void onResume() {
		super.onResume();
		// isVisibleToUser limits progress-message handling to the time between onResume and
		// onPause.
		isVisibleToUser = true;
	}

	@Override
	public void onPause() {
		isVisibleToUser = false;
		super.onPause();
	}

	/**
	 * Held weakly, so this dialog does not keep the delegate alive.
	 */
	public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate) {
		this.dialogFragmentDelegateWeakReference = new WeakReference<>(dialogFragmentDelegate);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// requireNonNull throws if the fragment has no context. getTheme() returns the full-screen
		// style set in onCreate.
		Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), getTheme());
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				if (dialogFragmentDelegateWeakReference != null && dialogFragmentDelegateWeakReference.get() != null) {
					dialogFragmentDelegateWeakReference.get().onShowDialog();
				}
			}
		});
		return dialog;
	}

	/**
	 * Called on the UI thread when the worker fragment has finished the query to billing service to obtain
	 * subscription details. If query was successful, we are then able to update the subscribe items to display
	 * price and such.
	 *
	 * @param queryPriceResultEvent The event containing the result of the query
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {
		// New data means the stored prices changed, so all rows are rebuilt from the unchanged
		// split. Without new data, each purchasable product that still has no price is reported to
		// monitoring as a billing error.
		if (queryPriceResultEvent.areNewDataAvailable()) {
			storeSubscriptionItemViewAdapterList.clear();
			fillAdaptersWithData();
		} else {
			for (StoreSubscription eachStoreSubscription : availableForPurchaseSubscriptionList) {
				if (Utils.isEmptyString(secureDataHandler.getPriceForProductId(eachStoreSubscription.productId))) {
					MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.BILLING_ERROR, eachStoreSubscription.productId);
				}
			}
		}
	}

	/**
	 * Called when content gets unlocked, to refresh the subscription lists.
	 *
	 * @param unlockContentEvent The event emitted when content is unlocked
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
		// The progress message is closed only while resumed. The lists are rebuilt in any case, so
		// a newly valid purchase moves its row from purchasable to owned.
		if (isVisibleToUser) {
			onBillingEventAction.dismissProgressMessageIfAny();
		}
		// The split must be redone before the adapter list is cleared and refilled, because
		// fillAdaptersWithData reads the two subscription lists.
		fillSubscriptionListFromModel();
        storeSubscriptionItemViewAdapterList.clear();
        fillAdaptersWithData();
	}

	/**
	 * Called when a billing operation starts or ends.
	 *
	 * @param billingEvent The event describing the billing operation.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBillingEventReceived(BillingEvent billingEvent) {
		// While paused, billing events are ignored, so no progress UI is shown over a hidden
		// dialog.
		if (isVisibleToUser) {
			onBillingEventAction.handleBillingEvent(billingEvent, storeSubscriptionView);
		}
	}

	/**
	 * Any periodicity not listed gives an empty title.
	 */
	private String resolveSubscribeToPeriodTitle(StoreSubscription.Periodicity periodicity) {
		switch (periodicity) {
			case WEEKLY: return getString(R.string.subscription_for_period, getString(R.string.one_week));
			case MONTHLY: return getString(R.string.subscription_for_period, getString(R.string.one_month));
			case QUARTERLY: return getString(R.string.subscription_for_period, getString(R.string.three_months));
			case SEMI_ANNUALLY: return getString(R.string.subscription_for_period, getString(R.string.six_months));
			case ANNUALLY: return getString(R.string.subscription_for_period, getString(R.string.one_year));
			default: return "";
		}
	}

	/**
	 * Joins the names of the rubrics that can be found, separated by a comma and a space. For
	 * example, ids a, b, c where b is nil give "A, C". An empty or fully nil list gives "".
	 */
	private String resolveDescription(List<String> rubricIds) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String id : rubricIds) {
			IssueRubric rubric = genericMagDataHolder.getRubricById(id);
			if (rubric.isNil()) {
				continue;
			}
			stringBuilder.append(rubric.getRubricName()).append(", ");
		}
		if (stringBuilder.length() >= 2) {
			stringBuilder.setLength(stringBuilder.length() - 2); // remove last coma and space
		}
		return stringBuilder.toString();
	}

	/**
	 * Each case gives the same text as resolveSubscribeToPeriodTitle. The owned title is kept
	 * separate so the wording of the two titles can differ.
	 */
	private String resolveOwnedSubscriptionTitle(StoreSubscription.Periodicity periodicity) {
		switch (periodicity) {
			case WEEKLY: return getString(R.string.subscription_for_period, getString(R.string.one_week));
			case MONTHLY: return getString(R.string.subscription_for_period, getString(R.string.one_month));
			case QUARTERLY: return getString(R.string.subscription_for_period, getString(R.string.three_months));
			case SEMI_ANNUALLY: return getString(R.string.subscription_for_period, getString(R.string.six_months));
			case ANNUALLY: return getString(R.string.subscription_for_period, getString(R.string.one_year));
			default: return "";
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The dialog is cancelled after the base dismissal, and then the delegate is told, if it
		// is still reachable.
		dialog.cancel();
		if (dialogFragmentDelegateWeakReference != null && dialogFragmentDelegateWeakReference.get() != null) {
			dialogFragmentDelegateWeakReference.get().onDismissDialog();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops event delivery once the fragment leaves its activity.
		EventBus.getDefault().unregister(this);
	}

	private StoreSubscriptionView storeSubscriptionView;

	private OnBillingEventAction onBillingEventAction;

    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;

	private boolean isVisibleToUser;

	/**
	 * Back closes the dialog. A row tap opens the terms popup, and the purchase itself starts only
	 * when the terms are accepted there.
	 */
	private StoreSubscriptionView.StoreSubscriptionViewCallback storeSubscriptionViewCallback = new StoreSubscriptionView.StoreSubscriptionViewCallback() {

		@Override
		public void onBackButtonPressed() {
			dismiss();
		}

		@Override
		public void onItemClickedAtIndex(int index) {
			// Indices at or past the purchasable count belong to the separator and the owned rows,
			// and those taps are ignored.
			if (index < 0 || index >= availableForPurchaseSubscriptionList.size()) {
				return;
			}

			// Set ProductId on terms view before triggering purchase process
			FragmentActivity fragmentActivity = getActivity();
			FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			// The popup gets the usage-info text and the tapped subscription's product id. It
			// passes the id to the purchase request on accept.
			SubConditionsPopup subscriptionFragment = SubConditionsPopup.newInstance(AppParameters.SUBSCRIPTION_USAGE_INFO, availableForPurchaseSubscriptionList.get(index).productId);
			subscriptionFragment.show(fragmentManager,"terms_fragment");
		}
	};

	// data
	private StoreSubscriptionView.StoreSubscriptionViewAdapter storeSubscriptionViewAdapter;
	/**
	 * Holds purchasable adapters, then a null separator, then owned adapters, in the order built
	 * by fillAdaptersWithData.
	 */
	private List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;

    private List<StoreSubscription> availableForPurchaseSubscriptionList;
    private List<StoreSubscription> ownedSubscriptionList;
    private List<String> productIdsToQuery;

	private GenericMagDataHolder genericMagDataHolder;
	private SecureDataHandler secureDataHandler;
}

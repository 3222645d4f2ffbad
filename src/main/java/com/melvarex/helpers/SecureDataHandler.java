/*
 * Keeps the app's purchase and access state in one SecureData object, held by a lazily created
 * singleton: managed product ids, store subscription records, the editor subscription, corporate
 * data, owned item ids, and cached prices and trial periods. loadData reads the encrypted
 * "app_data" file asynchronously and merges its JSON into that object. The add and clear methods
 * change it only in memory, and saveData writes the whole object back as JSON. isIssueOwned and
 * isArticleOwned decide access by combining app-wide flags, catalogue data from
 * GenericMagDataHolder and the stored state; isIssueOwned may also record an issue as owned.
 */
package com.melvarex.helpers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.RssArticle;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureDataHandler extends ContextWrapper {
	private final static String SECURE_FILE_NAME = "app_data";

	/**
	 * Created on the first call to getSecureDataHandler and reused on every later call.
	 */
	private static SecureDataHandler secureDataHandler;
	private GenericMagDataHolder genericMagDataHolder;

	/**
	 * All reads and writes go through this one object, so the ownership checks see what loadData
	 * merged plus every change made since; nothing reaches storage until saveData runs.
	 */
	private SecureData secureData;

	public static SecureDataHandler getSecureDataHandler() {
		if(secureDataHandler == null)
			secureDataHandler = new SecureDataHandler();
		return secureDataHandler;
	}

	private SecureDataHandler() {
		// The shared GenericMagDataHolder becomes the base context, which loadData and saveData
		// then pass to the file helpers through getBaseContext().
		super(GenericMagDataHolder.getSharedInstance());
		secureData = new SecureData();
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
	}

	/**
	 * Until the callback runs, secureData holds only the empty defaults from the SecureData
	 * constructor, so ownership checks made earlier see no purchases.
	 */
	public void loadData(final Runnable executeOnCompletion) {

		GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(),
				SECURE_FILE_NAME, new ReadFileCallback() {
					@Override
					public void onReturnData(String data) {
						try {
							// An empty file leaves the defaults in place. Malformed JSON throws
							// before fillObjectFromJSON is reached, so it also leaves them, and
							// the error is only logged.
							if (!Utils.isEmptyString(data))
								secureData.fillObjectFromJSON(new JSONObject(data));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs whether or not parsing succeeded, so the caller gets the same
						// signal for a fresh install and for an unreadable file.
						executeOnCompletion.run();
					}
				});
	}


	/**
	 * Checks if the {@link Issue} passed as argument is owned by the application customer.
	 * An active subscription for the {@link IssueRubric} which contains the concerned {@link Issue}
	 * and a date within the subscription range are sufficient to get a positive response from this method.
	 * <br><br>
	 * If the Issue passed as argument is a supplement, this method will still work, by checking
	 * the supplemented Issue instead.
	 *
	 * @param issue a {@link Issue}
	 * @return boolean
	 */
	public boolean isIssueOwned(Issue issue) {
		// The global free modes grant access before any stored state is read or written.
		if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE)
			return true;

		// Free or offered issues are granted before any supplement or subscription logic.
		if (issue.isFree || genericMagDataHolder.isContentIdOffered(issue.contentId))
			return true;

		if (issue.isSupplement) {
			//If the issue is a supplement, checks if the customer owns the parent magazine
			Issue parentIssue = genericMagDataHolder.getIssueByContentId(issue.parentContentId);
			// A supplement is owned exactly when its parent is, and the parent goes through every
			// check again, including the ownership recording below.
			return isIssueOwned(parentIssue);
		} else {
			// A managed item counts as owned when at least one of its product ids is in
			// managedItemList (see areProductIdsPurchased).
			if (issue.purchaseItemType == PurchaseItemType.MANAGED && areProductIdsPurchased(issue.getAllProductIds())) {
				return true;
			}

			// Both the editor check and the store subscription check below use the id of the
			// rubric that contains this content.
			IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);
			boolean editorSubscriptionContainsDate = secureData.editorSubscription.isDateWithinEditorSubscriptionPeriod(issueRubric.getRubricId(), issue.publicationDate);
			boolean deliveredByEditorSubscription = secureData.editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId);
			// The editor subscription grants access only while connected. It then needs either the
			// publication date inside its period for this rubric or the content id listed as
			// delivered by it.
			if (secureData.editorSubscription.isConnectedToEditor() && (editorSubscriptionContainsDate || deliveredByEditorSubscription))
				return true;

			// On a store subscription match, the content id is also stored in ownedItemsIdsList,
			// unless IGNORE_REGISTERED_PURCHASES is set. The issue then passes isItemIdOwned later
			// even without a matching subscription, provided saveData persists the id.
			if (isPublicationDateDuringStoreSubscription(issueRubric.getRubricId(), issue.publicationDate)) {
				//We safely store this "owned" value
				if (!AppParameters.IGNORE_REGISTERED_PURCHASES)
					addOwnedItemId(issue.contentId);
				return true;
			}

			// Last check: ids added earlier through addOwnedItemId or loaded from the file,
			// including entries under the legacy consumableIssuesList key.
			if (isItemIdOwned(issue.contentId))
				return true;
		}

		return false;
	}

	/**
	 * Unlike isIssueOwned, a connected editor subscription opens every article with no date or
	 * rubric check, and store subscriptions are matched on date alone, whatever their rubric.
	 */
	public boolean isArticleOwned(RssArticle rssArticle) {
		//If the article is in the publication date interval of a subscription owned by the customer, it is accessible
		if (secureData.editorSubscription.isConnectedToEditor())
			return true;

		// The millisecond timestamp becomes a yyyy-MM-dd string in the device's default time zone;
		// for example, 0 gives "1970-01-01" under UTC. This string is what
		// isPublicationDateDuringSubscription receives.
		String publicationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(rssArticle.publishedOn));

		for (PurchasedSubscription purchasedSubscription : secureData.purchasedSubscriptionList)
			if (purchasedSubscription.isPublicationDateDuringSubscription(publicationDate)) {
				return true;
			}

		return isItemIdOwned(rssArticle.getArticleId());
	}

	public EditorSubscription getActiveEditorSubscription() {
		return secureData.editorSubscription;
	}

	public CorporateData getCorporateData() {
		return secureData.corporateData;
	}

	/**
	 * For each store subscription that covers the rubric, finds the stored purchase with the same
	 * product id. A product never bought yields the nil record from
	 * getPurchasedSubscriptionByProductId, which isNil rejects before the date is tested.
	 */
	private boolean isPublicationDateDuringStoreSubscription(String rubricId, String publicationDate) {
		for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptionsList()) {
			PurchasedSubscription purchasedSubscription = getPurchasedSubscriptionByProductId(storeSubscription.productId);
			if (storeSubscription.isRubricIncluded(rubricId))
				if (!purchasedSubscription.isNil() && purchasedSubscription.isPublicationDateDuringSubscription(publicationDate))
					return true;
		}
		return false;
	}

	/**
	 * Merges prices by product id and returns true only if an entry was added or its value
	 * changed; keys missing from the argument are kept. For example, {"a":"1€"} over {"a":"1€"}
	 * returns false, and {"a":"2€"} returns true.
	 */
	public boolean addPricesToMap(Map<String, String> newPricesMap) {
		boolean hasDataChanged = false;
		synchronized (this) {
			for (Map.Entry<String, String> entry : newPricesMap.entrySet()) {
				if (secureData.pricesMap.containsKey(entry.getKey())) {
					// TextUtils.equals treats two nulls as equal, so an unchanged null price does
					// not count as a change.
					if (TextUtils.equals(secureData.pricesMap.get(entry.getKey()), entry.getValue())) {
						continue;
					}
					secureData.pricesMap.put(entry.getKey(), entry.getValue());
				} else
					secureData.pricesMap.put(entry.getKey(), entry.getValue());

				hasDataChanged = true;
			}
		}
		return hasDataChanged;
	}

	public String getPriceForProductId(String productId) {
		// An unknown product id gives an empty string, not null.
		return secureData.pricesMap.containsKey(productId) ? secureData.pricesMap.get(productId) : "";
	}

	/**
	 * Same merge and return rule as addPricesToMap, applied to trial period lengths.
	 */
	public boolean addTrialPeriodsToMap(Map<String, Integer> trialPeriodsMap) {
		boolean hasDataChanged = false;
		synchronized (this) {
			for (Map.Entry<String, Integer> entry : trialPeriodsMap.entrySet()) {
				if (secureData.trialPeriodsMap.containsKey(entry.getKey())) {
					if (secureData.trialPeriodsMap.get(entry.getKey()).equals(entry.getValue())) {
						continue;
					}
					secureData.trialPeriodsMap.put(entry.getKey(), entry.getValue());
				} else
					secureData.trialPeriodsMap.put(entry.getKey(), entry.getValue());

				hasDataChanged = true;
			}
		}
		return hasDataChanged;
	}

	public int getTrialPeriodForProductId(String productId) {
		// An unknown product id gives 0, the same value as a stored trial period of 0.
		return secureData.trialPeriodsMap.containsKey(productId) ? secureData.trialPeriodsMap.get(productId) : 0;
	}

	/**
	 * Replaces the list only when the contents differ as sets. Both containsAll checks ignore
	 * order and duplicates, so ["a","b"] against ["b","a","a"] returns false and leaves the list
	 * untouched.
	 */
	public boolean addManagedItemsList(List<String> productIdsList) {
		if (secureData.managedItemList.containsAll(productIdsList) && productIdsList.containsAll(secureData.managedItemList))
			return false;

		secureData.managedItemList.clear();
		secureData.managedItemList.addAll(productIdsList);

		return true;
	}

	/**
	 * Adds one id without creating a duplicate and, unlike addManagedItemsList, reports nothing.
	 */
	public void addManagedItem(String productId) {
		if (secureData.managedItemList.contains(productId))
			return;

		secureData.managedItemList.add(productId);
	}

	/**
	 * @return a copy of the list of managed productIds
	 */
	public List<String> getAllManagedItems() {
		return new ArrayList<>(secureData.managedItemList);
	}

	private boolean areProductIdsPurchased(List<String> productIdList) {
		// True when the two lists share at least one id; an empty argument gives false.
		return !Collections.disjoint(secureData.managedItemList, productIdList);
	}

	public void addStorePurchasedSubscription(PurchasedSubscription recentPurchasedSubscription) {
		PurchasedSubscription previousPurchasedSubscription = getPurchasedSubscriptionByProductId(recentPurchasedSubscription.getProductId());
		// A product id with no stored record is appended to the end of purchasedSubscriptionList.
		if (previousPurchasedSubscription.isNil())
			secureData.purchasedSubscriptionList.add(recentPurchasedSubscription);
		else
			secureData.purchasedSubscriptionList.add(secureData.purchasedSubscriptionList.indexOf(previousPurchasedSubscription), recentPurchasedSubscription);
	}

	/**
	 * New product ids are appended. Known ids whose data differ are copied into the existing
	 * record, and identical ones are skipped. Returns true if any record was added or updated.
	 */
	public boolean addStorePurchasedSubscriptionList(List<PurchasedSubscription> purchasedSubscriptionsList) {
		boolean hasDataChanged = false;

		for (PurchasedSubscription recentPurchasedSubscription : purchasedSubscriptionsList) {
			PurchasedSubscription previousPurchasedSubscription = getPurchasedSubscriptionByProductId(recentPurchasedSubscription.getProductId());
			if (previousPurchasedSubscription.isNil())
				secureData.purchasedSubscriptionList.add(recentPurchasedSubscription);
			else if (!previousPurchasedSubscription.hasSameDataAs(recentPurchasedSubscription))
				try {
					// The copy goes through parseToJSON and fillObjectFromJSON into the existing
					// instance, so the list keeps the same object at the same position.
					previousPurchasedSubscription.fillObjectFromJSON(recentPurchasedSubscription.parseToJSON());
				} catch (JSONException e) {
					e.printStackTrace();
				} else
				continue; //If the PurchasedSubscription is already in our list, and didn't change, we continue the loop

			hasDataChanged = true;
		}
		return hasDataChanged;
	}

	/**
	 * Returns whether anything was removed, so an already empty history reports no change.
	 */
	public boolean clearPurchasedSubscriptionsHistory() {
		if (!secureData.purchasedSubscriptionList.isEmpty()) {
			secureData.purchasedSubscriptionList.clear();
			return true;
		}
		return false;
	}

	/**
	 * True if any stored record, for any product, passes isSubscriptionStillValid.
	 */
	public boolean hasActiveStoreSubscription() {
		for (PurchasedSubscription purchasedSubscription : secureData.purchasedSubscriptionList)
			if (purchasedSubscription.isSubscriptionStillValid())
				return true;

		return false;
	}

	public PurchasedSubscription getPurchasedSubscriptionByProductId(String productId) {
		for (PurchasedSubscription purchasedSubscription : secureData.purchasedSubscriptionList)
			if (TextUtils.equals(purchasedSubscription.getProductId(), productId))
				return purchasedSubscription;

		// Callers test isNil() on the result instead of checking for null.
		return new PurchasedSubscription(); //If no matching productId is found, returns a "nil" PurchasedSubscription
	}

	public List<PurchasedSubscription> getAllPurchasedSubscriptions() {
		// Returns a new list, so adding or removing entries in it leaves the stored list
		// unchanged; the records themselves are shared.
		return new ArrayList<>(secureData.purchasedSubscriptionList);
	}

	/**
	 * Checks if an item is marked as "owned", meaning it can be accessed without a valid subscription:
	 * its id has been stored in {@link SecureData#ownedItemsIdsList}.
	 *
	 * @param itemId the id of the item to check
	 * @return true if the item is marked as owned
	 */
	private boolean isItemIdOwned(String itemId) {
		return secureData.ownedItemsIdsList.contains(itemId);
	}

	/**
	 *
	 * @param itemId the id of the item which will be added to the list of the owned items
	 */
	public void addOwnedItemId(String itemId) {
		// Empty ids and ids already present are ignored, which keeps the list free of duplicates.
		if (Utils.isEmptyString(itemId) || isItemIdOwned(itemId))
			return;

		secureData.ownedItemsIdsList.add(itemId);
	}


	public void saveData() {
		// Serialises the entire current state in one call and passes no completion callback, so
		// the caller is not told when the write finishes.
		GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, secureData.parseToJSON().toString(), null);
	}

	/**
	 * In-memory form of the saved file: fillObjectFromJSON merges keys into the current
	 * collections, and parseToJSON writes them back.
	 */
	private class SecureData implements JSONParcelable {

		//List of the managed productIds
		private List<String> managedItemList;
		//List of the current or past active StoreSubscriptions for this application
		private List<PurchasedSubscription> purchasedSubscriptionList;

		private EditorSubscription editorSubscription;
		private CorporateData corporateData;

		//The list of the ids of the items which are owned
		private List<String> ownedItemsIdsList;

		private Map<String, String> pricesMap;
		private Map<String, Integer> trialPeriodsMap;

		/**
		 * Every field starts non-null and empty, so the ownership checks can run before loadData
		 * completes.
		 */
		SecureData() {
			managedItemList = new ArrayList<>();

			purchasedSubscriptionList = new ArrayList<>();

			editorSubscription = new EditorSubscription();
			corporateData = new CorporateData();

			ownedItemsIdsList = new ArrayList<>();

			pricesMap = new HashMap<>();
			trialPeriodsMap = new HashMap<>();
		}

		@Override
		public void fillObjectFromJSON(JSONObject jsonObject) {
			try {
				if (jsonObject.has("editorSubscription"))
					editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));

				if (jsonObject.has("corporateData"))
					corporateData.fillObjectFromJSON(jsonObject.getJSONObject("corporateData"));

				// Requiring !isNull as well as has() skips an explicit JSON null, which
				// getJSONArray would reject.
				if (jsonObject.has("purchasedSubscriptionList") && !jsonObject.isNull("purchasedSubscriptionList")) {
					JSONArray purchasedSubscriptionArray = jsonObject.getJSONArray("purchasedSubscriptionList");
					for (int i = 0; i < purchasedSubscriptionArray.length(); i++) {
						PurchasedSubscription purchasedSubscription = new PurchasedSubscription();
						purchasedSubscription.fillObjectFromJSON(purchasedSubscriptionArray.getJSONObject(i));
						purchasedSubscriptionList.add(purchasedSubscription);
					}
				}


				if (jsonObject.has("managedItemList") && !jsonObject.isNull("managedItemList")) {
					JSONArray managedItemListArray = jsonObject.getJSONArray("managedItemList");
					for (int i = 0; i < managedItemListArray.length(); i++) {
						String item = managedItemListArray.getString(i);

						if (!managedItemList.contains(item))
							managedItemList.add(item);
					}
				}

				//Legacy key: still read, no longer written
				if (jsonObject.has("consumableIssuesList") && !jsonObject.isNull("consumableIssuesList")) {
					JSONArray consumableIssuesArray = jsonObject.getJSONArray("consumableIssuesList");
					for (int i = 0; i < consumableIssuesArray.length(); i++) {
						String consumableIssue = consumableIssuesArray.getString(i);

						// Old consumable ids join the same owned-ids list, so isItemIdOwned
						// accepts them and parseToJSON writes them back under ownedItemsIdsList.
						if (!ownedItemsIdsList.contains(consumableIssue))
							ownedItemsIdsList.add(consumableIssue);
					}
				}

				if (jsonObject.has("ownedItemsIdsList") && !jsonObject.isNull("ownedItemsIdsList")) {
					JSONArray ownedItemsIdsArray = jsonObject.getJSONArray("ownedItemsIdsList");
					for (int i = 0; i < ownedItemsIdsArray.length(); i++) {
						String ownedItemId = ownedItemsIdsArray.getString(i);

						if (!ownedItemsIdsList.contains(ownedItemId))
							ownedItemsIdsList.add(ownedItemId);
					}
				}

				if (jsonObject.has("pricesList") && !jsonObject.isNull("pricesList")) {
					JSONArray pricesListArray = jsonObject.getJSONArray("pricesList");
					for (int i = 0; i < pricesListArray.length(); i++) {
						JSONObject itemObject = pricesListArray.getJSONObject(i);
						// Each entry needs both productId and price; a missing field throws, and
						// the remaining keys are not read.
						pricesMap.put(itemObject.getString("productId"), itemObject.getString("price"));
					}
				}

				if (jsonObject.has("trialPeriodsList") && !jsonObject.isNull("trialPeriodsList")) {
					JSONArray trialPeriodsListArray = jsonObject.getJSONArray("trialPeriodsList");
					for (int i = 0; i < trialPeriodsListArray.length(); i++) {
						JSONObject itemObject = trialPeriodsListArray.getJSONObject(i);
						trialPeriodsMap.put(itemObject.getString("productId"), itemObject.getInt("period"));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject jsonObject = new JSONObject();

			try {
				if (editorSubscription.isConnectedToEditor())
					jsonObject.put("editorSubscription", editorSubscription.parseToJSON());

				jsonObject.put("corporateData", corporateData.parseToJSON());

				if (!purchasedSubscriptionList.isEmpty()) {
					JSONArray purchasedSubscriptionListArray = new JSONArray();
					for (PurchasedSubscription purchasedSubscription : purchasedSubscriptionList)
						purchasedSubscriptionListArray.put(purchasedSubscription.parseToJSON());
					jsonObject.put("purchasedSubscriptionList", purchasedSubscriptionListArray);
				}

				if (!managedItemList.isEmpty())
					jsonObject.put("managedItemList", new JSONArray(managedItemList));

				if (!ownedItemsIdsList.isEmpty()) {
					jsonObject.put("ownedItemsIdsList", new JSONArray(ownedItemsIdsList));
				}

				if (!pricesMap.isEmpty()) {
					JSONArray priceListArray = new JSONArray();

					for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
						JSONObject entryObject = new JSONObject();
						entryObject.put("productId", entry.getKey());
						entryObject.put("price", entry.getValue());
						priceListArray.put(entryObject);
					}

					jsonObject.put("pricesList", priceListArray);
				}

				if (!trialPeriodsMap.isEmpty()) {
					JSONArray trialPeriodsListArray = new JSONArray();

					for (Map.Entry<String, Integer> entry : trialPeriodsMap.entrySet()) {
						JSONObject entryObject = new JSONObject();
						entryObject.put("productId", entry.getKey());
						entryObject.put("period", entry.getValue());
						trialPeriodsListArray.put(entryObject);
					}

					jsonObject.put("trialPeriodsList", trialPeriodsListArray);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A failure while building the JSON makes the whole result null rather than a
				// partial object.
				jsonObject = null;
			}

			return jsonObject;
		}
	}
}

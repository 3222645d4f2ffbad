/*
 * Reads the app configuration JSON into static settings on AppParameters and into lists held by
 * the shared GenericMagDataHolder singleton. parseJson is the only public entry point. It reads
 * the "params" object first, then passes the "display" object to one step per section: store and
 * editor subscriptions, corporate login, overview entries, RSS feeds, protected search URLs, the
 * "more" section and the about view. The params step also stores two ordering arrays in static
 * fields, and the overview and "more" steps later walk those arrays to pick their entries and
 * order, so they rely on parseAppParameters having run first. Each holder list filled here is
 * cleared before it is refilled. A JSONException from a required key reaches the caller, possibly
 * after earlier sections have already been written.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.actions.UIActionParser;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.OverviewEntry.EntryType;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.model.PreviewMode;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.UserFeedbackEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchDataJSONParser {
	/**
	 * Names of the overview entries in display order. It is set by parseAppParameters and read by
	 * parseOverviewParameters, so it holds whatever the last parsed "params" object supplied.
	 */
	private static JSONArray overviewEntriesNamesJsonArray;
	/**
	 * Names of the "more" section entries in display order. It is set by parseAppParameters and
	 * walked by parsePlusSectionParameters.
	 */
	private static JSONArray moreEntriesNamesJsonArray;

	/**
	 * Both "params" and "display" are required, and getJSONObject throws JSONException when either
	 * is absent or not an object.
	 */
	public static void parseJson(JSONObject jsonObject) throws JSONException {
		// This must run before the display steps, because it sets the two static ordering arrays
		// that parseOverviewParameters and parsePlusSectionParameters read.
		parseAppParameters(jsonObject.getJSONObject("params"));

		final JSONObject contentJsonObject = jsonObject.getJSONObject("display");

		parseStoreSubscriptionsParameters(contentJsonObject);
		parseEditorSubscriptionParameters(contentJsonObject);
		parseCorporateParameters(contentJsonObject);
		
		// Overview parsing can throw partway through, after the subscription and corporate
		// settings above have already been stored.
		parseOverviewParameters(contentJsonObject);
		parseRssFeedParameters(contentJsonObject);
		parseMCParameters(contentJsonObject);
		parsePlusSectionParameters(contentJsonObject);
		parseAboutSectionParameters(contentJsonObject);
	}
	
	/**
	 * Most keys are read with optString or optInt, so a missing key yields an empty string or 0
	 * instead of failing. Only the two ordering arrays at the end are mandatory.
	 */
	private static void parseAppParameters(JSONObject paramsJsonObject) throws JSONException {
		AppParameters.FETCH_CONTENT_URL = paramsJsonObject
				.optString("fetchContentWS");
		AppParameters.FETCH_CONTENT_IDS_LIST_URL = paramsJsonObject
				.optString("fetchRubricContentInfoWS");
		AppParameters.CHECK_CONTENT_UPDATE_URL = paramsJsonObject
				.optString("checkContentUpdateWS");
		AppParameters.LOGIN_TO_EDITOR_URL = paramsJsonObject
				.optString("loginToEditorWS");
		AppParameters.LOGIN_TO_CORPORATE_URL = paramsJsonObject
				.optString("loginToKioskWS");
		AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL = paramsJsonObject
				.optString("loginToKioskByProfileWS");
		AppParameters.GOOGLE_BILLING_URL = paramsJsonObject
				.optString("purchaseGoogleProductWS");
		AppParameters.GOOGLE_PURCHASE_RESTORE_URL = paramsJsonObject
				.optString("restorePurchasesWS");
		AppParameters.CONTENT_SEARCH_ENGINE_URL = paramsJsonObject
				.optString("fetchSearchContentWS");
		AppParameters.REGISTER_TO_PUSH_URL = paramsJsonObject
				.optString("pushRegisterWS");
		AppParameters.NOTIFY_SPARE_ACTIVATION_URL = paramsJsonObject
				.optString("spareActivationNotifyWS");
		AppParameters.MONITORING_URL = paramsJsonObject
				.optString("monitoringWS");
		AppParameters.SHARE_APP_URL = paramsJsonObject.optString("shareURL");
		AppParameters.FCAD_SERVER_URL = paramsJsonObject.optString("fetchAdWS");
		AppParameters.SPLASHSCREEN_BACKGROUND_URL = paramsJsonObject
				.optString("splashscreenBackgroundUrl");
		AppParameters.SPLASHSCREEN_LOGO_URL = paramsJsonObject
				.optString("splashscreenLogoUrl");
		AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL = paramsJsonObject
				.optString("splashscreenSignatureUrl");
		// Flags read with "== 1" are true only for the value 1. A missing key, 0, 2 or any other
		// number gives false, and the same rule applies to every "== 1" flag below.
		AppParameters.IS_SIGNATURE_VISIBLE = paramsJsonObject
				.optInt("showSignature") == 1;
		AppParameters.MOZZO_STORE_URL = paramsJsonObject
				.optString("mozzoStoreUrl");
		AppParameters.PREVIEW_IMAGES_BASE_URL = paramsJsonObject
				.optString("previewImagesDownloadUrl");
		AppParameters.FCAD_INTERSTITIAL_ID = paramsJsonObject
				.optString("fcAdInterstitialId");
		
		AppParameters.SAS_SITE_ID = paramsJsonObject.optInt("sasSiteId");
		AppParameters.SAS_BASE_URL = paramsJsonObject.optString("sasBaseUrl");
		// The format id is read as a long, unlike the int site id. A missing key gives 0L.
		AppParameters.SAS_INTERSTITIAL_FORMAT_ID = paramsJsonObject
				.optLong("sasInterstitialFormatId");
		AppParameters.SAS_INTERSTITIAL_PAGE_ID = paramsJsonObject
				.optString("sasInterstitialPageId");
		AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = paramsJsonObject
				.optInt("sasInterstitialPageCounter");
		AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS = paramsJsonObject
				.optInt("sasHiddenForSubscribers") == 1;

		AppParameters.ONE_NEXT_ID = paramsJsonObject.optString("oneNextId");
		AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = paramsJsonObject
				.optInt("refreshDataFrequencyInSeconds");
		AppParameters.COVER_BAND_PLACEMENT_STRATEGY = CoverBandPlacement
				.fromString(paramsJsonObject.optString("coverBandPlacement"));
		// A missing previewMode defaults to ordinal 0, so byOrdinal always receives a number.
		AppParameters.PREVIEW_MODE = PreviewMode.byOrdinal(paramsJsonObject
				.optInt("previewMode", 0));
		AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = paramsJsonObject
				.optInt("defaultPreviewDurationInSeconds");
		AppParameters.SEARCH_MODE = SearchMode.fromString(paramsJsonObject
				.optString("searchMode"));

		// A fresh list is built on every parse, so pages from an earlier configuration never carry
		// over.
		AppParameters.DEFAULT_PREVIEW_PAGES = new ArrayList<Integer>();

		// Both an absent key and an explicit JSON null leave the list empty. getInt throws if an
		// element is not numeric.
		if (paramsJsonObject.has("defaultPreviewPages")
				&& !paramsJsonObject.isNull("defaultPreviewPages")) {
			final JSONArray defaultPreviewPagesJsonArray = paramsJsonObject
					.optJSONArray("defaultPreviewPages");
			for (int i = 0; i < defaultPreviewPagesJsonArray.length(); ++i)
				AppParameters.DEFAULT_PREVIEW_PAGES
						.add(defaultPreviewPagesJsonArray.getInt(i));
		}

		AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN = paramsJsonObject
				.optInt("closeLoginViewAfterSignIn") == 1;

		AppParameters.IS_APPLICATION_A_CORPORATE = paramsJsonObject
				.optInt("corporateApplication") == 1;
		AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL = paramsJsonObject
				.optString("corporateWebLoginInterceptedUrl");
		AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED = paramsJsonObject
				.optInt("corporatePrivateLibrary") == 1;
		AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect
				.fromString(paramsJsonObject
						.optString("corporateAutoConnection"));

		AppParameters.IS_APPLICATION_FREE = paramsJsonObject
				.optInt("isFreeApp") == 1;
		AppParameters.IS_FREE_DEVICE = paramsJsonObject.optInt("isFreeDevice") == 1;
		AppParameters.IS_MOZZO_READER_DEVICE = paramsJsonObject.optInt("isReaderDevice") == 1;
		AppParameters.IGNORE_REGISTERED_PURCHASES = paramsJsonObject
				.optInt("ignoreRegisteredPurchases") == 1;

		AppParameters.SUPPORT_SERVICE_EMAIL = paramsJsonObject
				.optString("editorSupportServiceEmail");
		AppParameters.STORE_SUBSCRIPTION_HEADER_URL = paramsJsonObject
				.optString("subscriptionHeaderImgURL");
		AppParameters.SUBSCRIPTION_USAGE_INFO = paramsJsonObject
				.optString("subscriptionInfos");

		AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<String>();
		final JSONArray spareApplianceCodesJsonArray = paramsJsonObject
				.optJSONArray("spareApplianceCodes");
		// optJSONArray returns null for an absent or non-array value, which is treated here as
		// zero codes, so the loop below is skipped.
		final int spareApplianceCodesCount = spareApplianceCodesJsonArray == null ? 0
				: spareApplianceCodesJsonArray.length();
		for (int i = 0; i < spareApplianceCodesCount; ++i)
			AppParameters.SPARE_APPLIANCE_CODES
					.add(spareApplianceCodesJsonArray.getString(i));

		// getJSONArray makes both ordering arrays required. If either is missing, parsing stops
		// here with JSONException and the display sections are not read.
		overviewEntriesNamesJsonArray = paramsJsonObject
				.getJSONArray("overviewEntriesOrder");
		moreEntriesNamesJsonArray = paramsJsonObject.getJSONArray("moreEntriesOrder");
	}
	
	/**
	 * The previous subscription list is cleared first, so an absent or null "subscriptions" node
	 * leaves the holder with no store subscriptions.
	 */
	private static void parseStoreSubscriptionsParameters(final JSONObject contentJsonObject) throws JSONException {
		final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearStoreSubscriptionsList();

		if (contentJsonObject.has("subscriptions")
				&& !contentJsonObject.isNull("subscriptions")) {
			final JSONArray subscriptionsJsonArray = contentJsonObject
					.optJSONArray("subscriptions");
			for (int i = 0; i < subscriptionsJsonArray.length(); ++i) {
				final StoreSubscription storeSubscription = new StoreSubscription();
				storeSubscription.fillObjectFromJSON(subscriptionsJsonArray
						.getJSONObject(i));
				// A subscription is kept only if filling it from JSON produced a non-null
				// periodicity. Any other element is silently dropped.
				if (storeSubscription.periodicity != null)
					dataHolder.addStoreSubscription(storeSubscription);
			}
		}
	}
	
	/**
	 * The enabled flag is set on both branches, but the title, description and URLs are written
	 * only when the node is present, so an absent node leaves their earlier values in place. A
	 * present value that is not an object makes getJSONObject throw.
	 */
	private static void parseEditorSubscriptionParameters(final JSONObject contentJsonObject) throws JSONException {
		if (contentJsonObject.has("editorSubscription")) {
			final JSONObject magEditorSubJsonObject = contentJsonObject
					.getJSONObject("editorSubscription");
			AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE = magEditorSubJsonObject
					.optString("title");
			AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = magEditorSubJsonObject
					.optString("description");
			AppParameters.EDITOR_SUBSCRIPTION_URL = magEditorSubJsonObject
					.optString("subscribeToEditorURL");
			AppParameters.PASSWORD_CHANGE_URL = magEditorSubJsonObject
					.optString("passwordChangeURL");
			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = true;
		} else {
			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = false;
		}
	}
	
	/**
	 * When "corporate" is absent or not an object, nothing is written and the corporate page
	 * settings keep their earlier values. No JSONException can come from here.
	 */
	private static void parseCorporateParameters(final JSONObject contentJsonObject) {
		if (contentJsonObject.optJSONObject("corporate") != null) {
			final JSONObject corporateJsonObject = contentJsonObject.optJSONObject("corporate");
			AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE = corporateJsonObject.optString("title");
			AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION = corporateJsonObject
					.optString("description");
			AppParameters.CORPORATE_WEB_LOGIN_URL = corporateJsonObject
					.optString("corporateWebLoginUrl");
		}
	}
	
	/**
	 * Walks the names in overviewEntriesNamesJsonArray and looks each one up in the "overview"
	 * object. Names with no matching key are skipped, and unknown types are ignored. Each
	 * recognised entry is built by type, then stamped and stored by addPropertiesToEntry. Rubric
	 * entries also produce an IssueRubric in the holder.
	 */
	private static void parseOverviewParameters(final JSONObject contentJsonObject) throws JSONException {
		final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearOverviewEntries();
		dataHolder.clearIssueRubrics();

		final JSONObject overviewJsonObject = contentJsonObject.getJSONObject("overview");
		final int overviewEntriesCount = overviewEntriesNamesJsonArray.length();
		// The loop index i, not a count of stored entries, is passed as the order. With names [a,
		// b, c] where b is missing, the identifiers end in _0 and _2.
		for (int i = 0; i < overviewEntriesCount; ++i) {
			final String overviewEntryName = overviewEntriesNamesJsonArray.getString(i);
			if (!overviewJsonObject.has(overviewEntryName))
				continue;
			final JSONObject overviewEntryJsonObject = overviewJsonObject
					.getJSONObject(overviewEntryName);
			// "type" is mandatory for every listed entry, and a missing one aborts the whole
			// overview parse.
			final String overviewEntryTypeName = overviewEntryJsonObject.getString("type");
			final EntryType overviewEntryType = getEntryTypeByName(overviewEntryTypeName);
			// getEntryTypeByName never returns null, so the switch cannot fail on a null enum.
			// Unknown types land in default and are never added.
			switch (overviewEntryType) {
			case A_LA_UNE:
				final ALaUneEntry aLaUneEntry = new ALaUneEntry();
				aLaUneEntry.contentId = overviewEntryJsonObject.getString("contentId");
				addPropertiesToEntry(aLaUneEntry, overviewEntryJsonObject, i);
				break;
			case RUBRIC_SHORTCUT:
				final RubricShortcutEntry rubricShortcutEntry = new RubricShortcutEntry();
				final JSONArray shortcutsJsonArray = overviewEntryJsonObject
						.optJSONArray("links");
				// A missing "links" array gives a shortcut entry with no shortcuts. Each link must
				// carry "rubricId", while "name" defaults to an empty string.
				final int shortcutsCount = shortcutsJsonArray == null ? 0 : shortcutsJsonArray
						.length();
				for (int j = 0; j < shortcutsCount; ++j) {
					final JSONObject shortcutJsonObject = shortcutsJsonArray.getJSONObject(j);
					final String shortcutRubricId = shortcutJsonObject.getString("rubricId");
					final String shortcutName = shortcutJsonObject.optString("name");
					rubricShortcutEntry.addShortcut(shortcutRubricId, shortcutName);
				}
				addPropertiesToEntry(rubricShortcutEntry, overviewEntryJsonObject, i);
				break;
			case SUBSCRIPTION_HIGHLIGHT:
				final SubscriptionHighlightEntry subscriptionHighlightEntry = new SubscriptionHighlightEntry();
				addPropertiesToEntry(subscriptionHighlightEntry, overviewEntryJsonObject, i);
				break;
			case RUBRIC_PREVIEW:
				final RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();
				rubricPreviewEntry.description = overviewEntryJsonObject
						.optString("description");
				rubricPreviewEntry.rubricId = overviewEntryJsonObject.optString("rubricId");
				rubricPreviewEntry.issueCount = overviewEntryJsonObject.optInt("issueCount");
				// The display range and issue count default to 0 when absent.
				rubricPreviewEntry.overviewIssueDisplayRange = overviewEntryJsonObject.optInt("issueDisplayRange");
				
				if (overviewEntryJsonObject.has("offeredIssues")
						&& !overviewEntryJsonObject.isNull("offeredIssues")) {
					final JSONArray offeredIssuesJsonArray = overviewEntryJsonObject
							.optJSONArray("offeredIssues");
					for (int j = 0; j < offeredIssuesJsonArray.length(); ++j) 
						rubricPreviewEntry.addOfferedContentId(offeredIssuesJsonArray.getString(j));
				}
				if (overviewEntryJsonObject.has("issuesDisplayed")
						&& !overviewEntryJsonObject.isNull("issuesDisplayed")) {
					final JSONArray displayedIssuesJsonArray = overviewEntryJsonObject
							.optJSONArray("issuesDisplayed");
					for (int j = 0; j < displayedIssuesJsonArray.length(); ++j) 
						rubricPreviewEntry.addDisplayedContentId(displayedIssuesJsonArray.getString(j));
				}
				// addPropertiesToEntry must run before the fallback below, because it sets title,
				// and title is the fallback rubric id.
				addPropertiesToEntry(rubricPreviewEntry, overviewEntryJsonObject, i);
				
				// When no rubricId is given, the title stands in for it. For example, title
				// "Sport" with no rubricId gives rubricId "Sport", which then serves as both the
				// entry identifier and the IssueRubric key.
				if (Utils.isEmptyString(rubricPreviewEntry.rubricId))
					rubricPreviewEntry.rubricId = rubricPreviewEntry.title; 
				// This replaces the generic "rubric_<order>" identifier assigned by
				// addPropertiesToEntry.
				rubricPreviewEntry.identifier = rubricPreviewEntry.rubricId;
				// The rubric copies its name, display range and both content id lists from the
				// preview entry just built, so the overview entry and the holder's rubric list
				// stay in step.
				final IssueRubric rubric = new IssueRubric(rubricPreviewEntry.rubricId);
				rubric.setRubricName(rubricPreviewEntry.title);
				rubric.setOverviewIssueDisplayRange(rubricPreviewEntry.overviewIssueDisplayRange);
				rubric.addOfferedContentIds(rubricPreviewEntry.getOfferedContentIds());
				rubric.addRelatedContentIdsList(rubricPreviewEntry.getDisplayedContentIds());
				dataHolder.addIssueRubric(rubric);
				break;
			case HIGHLIGHT:
				final HighlightEntry highlightEntry = new HighlightEntry();
				highlightEntry.buttonTitle = overviewEntryJsonObject
						.optString("buttonText");
				// "action" is mandatory here through getString, unlike the optional visual fields
				// around it.
				highlightEntry.action = UIActionParser
						.parseUIAction(overviewEntryJsonObject.getString("action"));
				highlightEntry.titleColor = overviewEntryJsonObject
						.optString("titleColor");
				highlightEntry.iconUrl = overviewEntryJsonObject
						.optString("iconURL");
				highlightEntry.backgroundURL = overviewEntryJsonObject
						.optString("backgroundURL");
				highlightEntry.backgroundColor = overviewEntryJsonObject
						.optString("backgroundColor");
				addPropertiesToEntry(highlightEntry, overviewEntryJsonObject, i);
				break;
			case BANNER:
				final BannerEntry bannerEntry = new BannerEntry();
				bannerEntry.backImageUrl = overviewEntryJsonObject
						.optString("backImageURL");
				bannerEntry.frontImageURL = overviewEntryJsonObject
						.optString("frontImageURL");
				bannerEntry.action = UIActionParser
						.parseUIAction(overviewEntryJsonObject.getString("action"));
				addPropertiesToEntry(bannerEntry, overviewEntryJsonObject, i);
				break;
			case ASSOCIATED_APPLICATIONS:
				final AssociatedApplicationsEntry associatedAppsEntry = new AssociatedApplicationsEntry();
				associatedAppsEntry.description = overviewEntryJsonObject.optString("description");
				final JSONArray appsJsonArray = overviewEntryJsonObject.optJSONArray("apps");
				final int appsCount = appsJsonArray == null ? 0 : appsJsonArray.length();
				for (int j = 0; j < appsCount; ++j) {
					final JSONObject appJsonObject = appsJsonArray.getJSONObject(j);
					final AssociatedApplication app = new AssociatedApplication();
					app.label = appJsonObject.optString("name");
					app.description = appJsonObject.optString("description");
					app.action = UIActionParser.parseUIAction(appJsonObject.getString("action"));
					app.iconURL = appJsonObject.optString("iconURL");
					associatedAppsEntry.addAssociatedApplication(app);
				}
				addPropertiesToEntry(associatedAppsEntry, overviewEntryJsonObject, i);
				break;
			case SAS_BANNER:
				final SASBannerEntry sasBannerEntry = new SASBannerEntry();
				// formatId and pageId are both required. A missing one, or a formatId that is not
				// numeric, throws.
				sasBannerEntry.formatId = overviewEntryJsonObject
						.getInt("formatId");
				sasBannerEntry.pageId = overviewEntryJsonObject
						.getString("pageId");
				addPropertiesToEntry(sasBannerEntry, overviewEntryJsonObject, i);
				break;
			case RSS_FEED:
				final RssFeedEntry rssFeedEntry = new RssFeedEntry();
				// Only the first URL in "xmlFiles" is used. An empty or missing array throws
				// JSONException.
				rssFeedEntry.feedURL = overviewEntryJsonObject
						.getJSONArray("xmlFiles").getString(0);
				addPropertiesToEntry(rssFeedEntry, overviewEntryJsonObject, i);
				// The feed URL replaces the generic type_order identifier, and this is set after
				// addPropertiesToEntry has run.
				rssFeedEntry.identifier = rssFeedEntry.feedURL;
				break;
				
			case INFO:
				final InfoEntry infoEntry = new InfoEntry();
				infoEntry.description = overviewEntryJsonObject.optString("description");
				// Unlike the other cases, the action is optional here. A missing key passes an
				// empty string to parseUIAction.
				infoEntry.action = UIActionParser.parseUIAction(overviewEntryJsonObject.optString("action"));
				infoEntry.buttonTitle = overviewEntryJsonObject.optString("buttonText");
				infoEntry.backgroundURL = overviewEntryJsonObject.optString("backgroundURL");
				addPropertiesToEntry(infoEntry, overviewEntryJsonObject, i);
				break;
			case WEB_LINKS:
				final WebLinksEntry webLinksEntry = new WebLinksEntry();
				webLinksEntry.description = overviewEntryJsonObject.optString("description");
				final JSONArray webLinksJsonArray = overviewEntryJsonObject.optJSONArray("links");
				// A missing "links" array yields an entry with no links, but each link that is
				// present must have an "action".
				final int webLinksCount = webLinksJsonArray == null ? 0 : webLinksJsonArray.length();
				for (int j = 0; j < webLinksCount; ++j) {
					final JSONObject webLinkJsonObject = webLinksJsonArray.getJSONObject(j);
					final WebLink webLink = new WebLink();
					webLink.label = webLinkJsonObject.optString("name");
					webLink.action = UIActionParser.parseUIAction(webLinkJsonObject.getString("action"));
					webLink.iconURL = webLinkJsonObject.optString("iconURL");
					webLinksEntry.addWebLink(webLink);
				}
				addPropertiesToEntry(webLinksEntry, overviewEntryJsonObject, i);
				break;
			case USER_FEEDBACK:
				final UserFeedbackEntry userFeedbackEntry = new UserFeedbackEntry();
				// Both feedback actions are required. If either is missing, the overview parse is
				// aborted.
				userFeedbackEntry.positiveAction = UIActionParser.parseUIAction(overviewEntryJsonObject.getString("positiveAction"));
				userFeedbackEntry.negativeAction = UIActionParser.parseUIAction(overviewEntryJsonObject.getString("negativeAction"));
				addPropertiesToEntry(userFeedbackEntry, overviewEntryJsonObject, i);
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Shared final step for every overview case. It sets the entry type from the JSON "type",
	 * builds the identifier and optional title, and registers the entry with the holder. An entry
	 * reaches the holder's overview list only through this call.
	 */
	private static void addPropertiesToEntry(final OverviewEntry entry, final JSONObject jsonFormatEntry, final int order) throws JSONException
	{
		final String magType = jsonFormatEntry.getString("type");
		entry.entryType = getEntryTypeByName(magType);
		// Locale.US keeps the digits ASCII whatever the device locale. Type "banner" at order 4
		// gives "banner_4".
		entry.identifier = String.format(Locale.US, "%s_%d", magType, Integer.valueOf(order));

		// Title is written only when the key exists, so entries without one keep the title their
		// constructor gave them.
		if (jsonFormatEntry.has("title"))
			entry.title = jsonFormatEntry.optString("title");

		GenericMagDataHolder.getSharedInstance().addOverviewEntry(entry);
	}
	
	/**
	 * Maps JSON type strings to EntryType by exact, case-sensitive match. "presentation" maps to
	 * INFO and "rubric" maps to RUBRIC_PREVIEW. Anything else, including null, gives NONE.
	 */
	private static EntryType getEntryTypeByName(final String typeName)
	{
		if (TextUtils.equals(typeName, "aLaUne"))
			return EntryType.A_LA_UNE;
		if (TextUtils.equals(typeName, "rubricShortcuts"))
			return EntryType.RUBRIC_SHORTCUT;
		if (TextUtils.equals(typeName, "subscriptionHighlight"))
			return EntryType.SUBSCRIPTION_HIGHLIGHT;
		if (TextUtils.equals(typeName, "rubric"))
			return EntryType.RUBRIC_PREVIEW;
		if (TextUtils.equals(typeName, "highlight"))
			return EntryType.HIGHLIGHT;
		if (TextUtils.equals(typeName, "banner"))
			return EntryType.BANNER;
		if (TextUtils.equals(typeName, "associatedApplications"))
			return EntryType.ASSOCIATED_APPLICATIONS;
		if (TextUtils.equals(typeName, "sasBanner"))
			return EntryType.SAS_BANNER;
		if (TextUtils.equals(typeName, "rss"))
			return EntryType.RSS_FEED;
		if (TextUtils.equals(typeName, "webLinks"))
			return EntryType.WEB_LINKS;
		if (TextUtils.equals(typeName, "presentation"))
			return EntryType.INFO;
		if (TextUtils.equals(typeName, "userFeedback"))
			return EntryType.USER_FEEDBACK;

		return EntryType.NONE;
	}
	
	/**
	 * Picks one feed node by precedence and loads each of its feeds after clearing the old list.
	 */
	private static void parseRssFeedParameters(final JSONObject contentJsonObject) throws JSONException {
		final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearRssFeedsList();

		// "rvfRSS" wins if present, then "mciRSS", then "rss". With only "mciRSS" and "rss"
		// present, the "rss" feeds are ignored.
		String nodeName = "rvfRSS";
		if (!contentJsonObject.has(nodeName))
		{
			if (contentJsonObject.has("mciRSS"))
				nodeName = "mciRSS";
			else
				nodeName = "rss";
		}

		// A chosen node that is absent or explicitly null leaves the feed list empty.
		if (contentJsonObject.has(nodeName) && !contentJsonObject.isNull(nodeName)) {
			final JSONArray rssFeedsJsonArray = contentJsonObject.optJSONArray(nodeName);
			for (int i = 0; i < rssFeedsJsonArray.length(); ++i) {
				final RssFeed rssFeed = new RssFeed();
				rssFeed.fillObjectFromJSON(rssFeedsJsonArray.getJSONObject(i));
				dataHolder.addRssFeed(rssFeed);
			}
		}
	}
	
	/**
	 * Both search nodes are tried in turn, and each one that is present is handled independently
	 * by parseParametersForNodeName.
	 */
	private static void parseMCParameters(JSONObject jsonObject) throws JSONException {
		parseParametersForNodeName(jsonObject, "rvfSearch");
		parseParametersForNodeName(jsonObject, "mciSearch");
	}
	
	private static void parseParametersForNodeName(JSONObject jsonObject, String nodeName)
			throws JSONException {
		// clearProtectedUrlList is called only when this node is present. A missing node does not
		// touch the holder. A present node must hold "url" and "protectionAlgorithm", or
		// JSONException is thrown.
		if (jsonObject.has(nodeName)) {
			final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
			dataHolder.clearProtectedUrlList();
			final JSONObject innerJsonObject = jsonObject.getJSONObject(nodeName);
			final String url = innerJsonObject.getString("url");
			final String algorithm = innerJsonObject.getString("protectionAlgorithm");
			dataHolder.addProtectedUrl(url, algorithm);
		}
	}
	
	/**
	 * "more" is required. Its entries are taken in moreEntriesNamesJsonArray order, names without
	 * a matching key are skipped, and each kept entry must have an "action".
	 */
	private static void parsePlusSectionParameters(JSONObject jsonObject) throws JSONException {
		final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		final JSONObject moreJsonObject = jsonObject.getJSONObject("more");
		// The list is cleared only after "more" has been fetched successfully, so a missing "more"
		// throws before the old links are removed.
		dataHolder.clearPlusSectionLinkList();

		final int plusEntriesCount = moreEntriesNamesJsonArray.length();
		for (int i = 0; i < plusEntriesCount; ++i) {
			final String plusEntryName = moreEntriesNamesJsonArray.getString(i);
			if (!moreJsonObject.has(plusEntryName))
				continue;
			final JSONObject plusEntryJsonObject = moreJsonObject.getJSONObject(plusEntryName);
			final PlusSectionLink plusSectionLink = new PlusSectionLink();
			plusSectionLink.title = plusEntryJsonObject.optString("title");
			plusSectionLink.description = plusEntryJsonObject.optString("description");
			plusSectionLink.iconUrl = plusEntryJsonObject.optString("iconURL");
			plusSectionLink.action = UIActionParser.parseUIAction(plusEntryJsonObject.getString("action"));
			dataHolder.addPlusSectionLink(plusSectionLink);
		}
	}
	
	/**
	 * The about view settings are optional. Without an "about" node, the logo, description and
	 * signature keep their previous values.
	 */
	private static void parseAboutSectionParameters(final JSONObject contentJsonObject) throws JSONException {
		if (contentJsonObject.has("about")) {
			final JSONObject aboutJsonObject = contentJsonObject.getJSONObject("about");
			AppParameters.ABOUT_VIEW_LOGO_URL = aboutJsonObject.optString("logoUrl");
			AppParameters.ABOUT_VIEW_DESCRIPTION = aboutJsonObject.optString("description");
			AppParameters.ABOUT_VIEW_SIGNATURE_URL = aboutJsonObject.optString("signatureUrl");
		}
	}	
}

/*
 * Models one downloadable issue built from a server JSON object: its identity, preview limits,
 * purchase data, cover, PDF, enrichment and reflow files, supplements and reader settings.
 * fillObjectFromJSON reads the object and parseToJSON writes back the keys it reads, so a written
 * issue can be read again. File names are rebuilt on read from contentId and the URLs rather than
 * stored. The preview and search getters combine the issue's own values with the app-wide modes in
 * AppParameters. The partsToDownload list is shared state: the JSON and addPartToBeDownloaded fill
 * it, clearToBeDownloadedParts empties it, and it tells which files are still to be fetched.
 */
package com.melvarex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements JSONParcelable, NullObject
{
    /**
     * Identity of the issue: equals, isNil, the local storage folder, the PDF file name and each
     * supplement's parentContentId all come from it.
     */
    public String contentId;
    public String idForPublisher; // correspond a l'id du content donné par le publisher
    public String publicationDate;
    public String issueName;
    /**
     * Defaults to true when the JSON has no "enabled" key; otherwise it is true only for the value
     * 1.
     */
    public boolean isEnabled;
    public int pageCount;
    /**
     * Raw per-content value, read through getPreviewDurationInSeconds, which can replace or ignore
     * it depending on the preview mode.
     */
    private int previewDurationInSeconds;
    private List<Integer> extractPagesList; // pages to display if PreviewMode.PREVIEW_BY_PAGE is activated in AppParameters.java.
    /**
     * Stays null until fillObjectFromJSON runs; null and DEFAULT both mean "follow the app search
     * mode".
     */
    private SearchActivationState searchActivationState;
    public long issueTimestamp;

    public String productId; // Receipt purchase item identifier.
    public boolean isFree;
    /**
     * Older product identifiers that also count for this issue; getAllProductIds lists them after
     * productId.
     */
    private List<String> legacyProductIds;
    /**
     * Reset to MANAGED on each parse unless productType is "consumable"; a "free" issue keeps
     * MANAGED and sets isFree instead.
     */
    public PurchaseItemType purchaseItemType;

    // Cover URLs & timestamp
    public String coverURL;
    public String coverSpareURL;
    public String coverHDURL;
    public String coverHDSpareURL;
    public long coverTimestamp;

    // PDF URL & properties
    public long pdfSize;
    /**
     * The PDF URL, spare URL, timestamp and decryption key are read and written only when pdfSize
     * is above zero, so they stay null or 0 for an issue without a PDF.
     */
    public String pdfURL;
    public String pdfSpareURL;
    public String pdfDecryptionKey;
    /**
     * Always "<contentId>.pdf", rebuilt on each parse and never written to JSON.
     */
    public String pdfName;
    public long pdfTimestamp;

    // Enrichment properties
    public long enrichmentSize;
    /**
     * Follows the PDF rule: these fields are filled only when enrichmentSize is above zero, which
     * also sets hasEnrichment.
     */
    public String enrichmentURL;
    public String enrichmentSpareURL;
    /**
     * Derived from enrichmentURL by URLUtil.guessFileName rather than read from the JSON.
     */
    public String enrichmentFileName;
    public long enrichmentTimestamp;
    /**
     * Decides whether addPartToBeDownloaded(ALL) includes ENRICHMENT.
     */
    public boolean hasEnrichment;

    // Reflow properties
    public long reflowSize;
    /**
     * Filled only when reflowSize is above zero, which also sets hasReflow.
     */
    public String reflowURL;
    public String reflowSpareURL;
    /**
     * Derived from reflowURL by URLUtil.guessFileName rather than read from the JSON.
     */
    public String reflowFileName;
    public long reflowTimestamp;
    /**
     * Decides whether addPartToBeDownloaded(ALL) includes REFLOW.
     */
    public boolean hasReflow;

    // Supplements properties
    public boolean isSupplement;
    public String parentContentId; // only if isSupplement is true
    /**
     * Child issues parsed from "supplements". Each one gets isSupplement true and this issue's
     * contentId as its parent.
     */
    private List<Issue> supplementsList;

    // Specific downloads
    private List<PartToDownload> partsToDownload;

    // Reader properties
    private Map<String, String> readerPropertiesMap;


    /**
     * Creates every list and the map up front, so the getters, the JSON reader and the download
     * helpers never meet a null collection.
     */
    public Issue()
    {
        legacyProductIds = new ArrayList<String>();
        extractPagesList = new ArrayList<Integer>();
        partsToDownload = new ArrayList<PartToDownload>();
        supplementsList = new ArrayList<Issue>();
        readerPropertiesMap = new HashMap<String, String>();
    }

    /**
     * Puts productId first, then the legacy ids in stored order. productId is added even when it
     * is null or empty.
     */
    public List<String> getAllProductIds()
    {
        List<String> allProductIds = new ArrayList<String>();
        allProductIds.add(this.productId);
        allProductIds.addAll(this.legacyProductIds);
        return allProductIds;
    }

    /**
     * Builds ISSUE_FILES_PATH + separator + contentId, so each issue gets its own folder named
     * after its content id.
     */
    public String getLocalStoragePath()
    {
        return AppParameters.ISSUE_FILES_PATH + File.separator + this.contentId;
    }

    /** To return the preview duration. */
    public int getPreviewDurationInSeconds()
    {
        // NONE and the page-based modes give 0. PREVIEW_BY_DURATION_FROM_CONTENT_ONLY returns the
        // content value even when it is 0. Any other mode falls back to the app default when the
        // content value is not positive: content 0 gives DEFAULT_PREVIEW_DURATION_IN_SECONDS,
        // while content 120 gives 120.
        if ((AppParameters.PREVIEW_MODE == PreviewMode.NONE) ||
                (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE) ||
                (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY))
        {
            return 0;
        }
        else if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY)
        {
            return this.previewDurationInSeconds;
        }
        else if (this.previewDurationInSeconds > 0)
        {
            return this.previewDurationInSeconds;
        }
        else
        {
            return AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS;
        }
    }

    /** To return the pages to display. */
    public List<Integer> getExtractPagesList()
    {
        // NONE and the duration modes give a new empty list. PREVIEW_BY_PAGE_FROM_CONTENT_ONLY
        // returns the issue's own list even when it is empty. Any other mode uses the issue's
        // pages if there are any, else DEFAULT_PREVIEW_PAGES, else an empty list. The issue's own
        // list is returned itself, so a caller's changes reach this issue.
        if ((AppParameters.PREVIEW_MODE == PreviewMode.NONE) ||
                (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION) ||
                (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY))
        {
            return new ArrayList<Integer>();
        }
        else if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY)
        {
            return this.extractPagesList;
        }
        else if (!this.extractPagesList.isEmpty())
        {
            return this.extractPagesList;
        }
        else if (AppParameters.DEFAULT_PREVIEW_PAGES != null)
        {
            return AppParameters.DEFAULT_PREVIEW_PAGES;
        }
        else
        {
            return new ArrayList<Integer>();
        }
    }

    /** To know if the search in the reader is enabled. */
    public boolean isInReaderSearchEnabled()
    {
        // An explicit per-issue "activated" or "deactivated" wins. DEFAULT, or null before
        // parsing, falls through to the app-wide SEARCH_MODE.
        if (this.searchActivationState == SearchActivationState.ENABLED)
        {
            return true;
        }
        else if (this.searchActivationState == SearchActivationState.DISABLED)
        {
            return false;
        }
        else
        {
            return (AppParameters.SEARCH_MODE != SearchMode.NONE);
        }
    }

    /**
     * Returns the issue's own list, not a copy.
     */
    public List<Issue> getSupplementsList()
    {
        return this.supplementsList;
    }

    /**
     * ALL is never stored. It resets the list to DOCUMENT, plus ENRICHMENT and REFLOW only when
     * the issue has them: hasEnrichment true and hasReflow false gives [DOCUMENT, ENRICHMENT]. Any
     * other part is appended once, so repeated calls add no duplicates.
     */
    public void addPartToBeDownloaded(PartToDownload partToDownload)
    {
        if (partToDownload == PartToDownload.ALL)
        {
            if (!this.partsToDownload.isEmpty())
            {
                this.partsToDownload.clear();
            }
            this.partsToDownload.add(PartToDownload.DOCUMENT);
            if (this.hasEnrichment)
            {
                this.partsToDownload.add(PartToDownload.ENRICHMENT);
            }
            if (this.hasReflow)
            {
                this.partsToDownload.add(PartToDownload.REFLOW);
            }
        }
        else if (!this.partsToDownload.contains(partToDownload))
        {
            this.partsToDownload.add(partToDownload);
        }
    }

    /**
     * Checks for the exact part, so asking for ALL is true only if ALL came in through the JSON
     * list.
     */
    public boolean isPartGoingToBeDownloaded(PartToDownload partToDownload)
    {
        return this.partsToDownload.contains(partToDownload);
    }

    public boolean hasPartsToBeDownloaded()
    {
        return !this.partsToDownload.isEmpty();
    }

    public void clearToBeDownloadedParts()
    {
        this.partsToDownload.clear();
    }

    /**
     * Holds only the reader keys that were non-empty in the last parsed JSON, and returns the map
     * itself.
     */
    public Map<String, String> getReaderProperties()
    {
        return this.readerPropertiesMap;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException
    {
        // contentId and publicationDate are required: getString throws JSONException if either is
        // missing, which can leave the issue partly filled.
        this.contentId = jsonObject.getString("contentId");
        this.idForPublisher = jsonObject.optString("code");
        this.publicationDate = jsonObject.getString("publicationDate");
        this.issueName = jsonObject.optString("name");
        // An issue with no name takes its publication date, passed through Utils.formatDateString.
        if (Utils.isEmptyString(this.issueName))
        {
            this.issueName = Utils.formatDateString(this.publicationDate);
        }
        if (jsonObject.has("enabled"))
        {
            this.isEnabled = (jsonObject.getInt("enabled") == 1);
        }
        else
        {
            this.isEnabled = true;
        }
        // Missing counts and durations become 0 through optInt.
        this.pageCount = jsonObject.optInt("pagesCount");
        this.previewDurationInSeconds = jsonObject.optInt("previewDurationInSeconds");
        // Pages are appended to the existing list in JSON order.
        if (jsonObject.has("previewPages") && !jsonObject.isNull("previewPages"))
        {
            JSONArray previewPagesJsonArray = jsonObject.getJSONArray("previewPages");
            for (int i = 0; i < previewPagesJsonArray.length(); ++i)
            {
                this.extractPagesList.add(previewPagesJsonArray.getInt(i));
            }
        }
        // optString gives an empty string when the key is absent, and fromString maps that to
        // DEFAULT.
        this.searchActivationState = SearchActivationState.fromString(jsonObject.optString("searchActivationStatus"));
        this.issueTimestamp = jsonObject.optLong("timestamp");

        this.productId = jsonObject.optString("productId");
        // The legacy ids are replaced only when the key is present and not null; otherwise the
        // earlier ids stay.
        if (jsonObject.has("legacyProductIds") && !jsonObject.isNull("legacyProductIds"))
        {
            this.legacyProductIds.clear();
            JSONArray legacyProductIdsJsonArray = jsonObject.getJSONArray("legacyProductIds");
            for (int i = 0; i < legacyProductIdsJsonArray.length(); ++i)
            {
                this.legacyProductIds.add(legacyProductIdsJsonArray.getString(i));
            }
        }
        // Set to MANAGED before productType is read, so a missing or unknown type leaves MANAGED.
        this.purchaseItemType = PurchaseItemType.MANAGED;
        if (jsonObject.has("productType"))
        {
            String productType = jsonObject.getString("productType");
            if (TextUtils.equals(productType, "consumable"))
            {
                this.purchaseItemType = PurchaseItemType.CONSUMABLE;
            }
            else if (TextUtils.equals(productType, "non-consumable"))
            {
                this.purchaseItemType = PurchaseItemType.MANAGED;
            }
            else if (TextUtils.equals(productType, "free"))
            {
                // Sets only isFree. It is read before the supplements below, so they can inherit
                // it.
                this.isFree = true;
            }
        }

        // Absent cover keys become empty strings, not null, and parseToJSON always writes them
        // back.
        this.coverURL = jsonObject.optString("coverURL");
        this.coverSpareURL = jsonObject.optString("coverSpareURL");
        this.coverHDURL = jsonObject.optString("coverHDURL");
        this.coverHDSpareURL = jsonObject.optString("coverHDSpareURL");
        this.coverTimestamp = jsonObject.optLong("coverTimestamp");

        this.pdfSize = jsonObject.optLong("pdfFileSize");
        // A size of 0 or less means no PDF, and the other PDF fields are left untouched.
        if (this.pdfSize > 0)
        {
            this.pdfURL = jsonObject.optString("documentURL");
            this.pdfSpareURL = jsonObject.optString("documentSpareURL");
            this.pdfName = String.format("%s.pdf", this.contentId);
            this.pdfTimestamp = jsonObject.optLong("pdfFileTime");
            this.pdfDecryptionKey = jsonObject.optString("pdfDecryptionKey");
        }

        this.enrichmentSize = jsonObject.optLong("enrichmentFileSize");
        if (this.enrichmentSize > 0)
        {
            this.enrichmentURL = jsonObject.optString("enrichmentURL");
            this.enrichmentSpareURL = jsonObject.optString("enrichmentSpareURL");
            this.enrichmentFileName = URLUtil.guessFileName(this.enrichmentURL, null, null);
            this.enrichmentTimestamp = jsonObject.optLong("enrichmentFileTime");
            this.hasEnrichment = true;
        }

        this.reflowSize = jsonObject.optLong("reflowFileSize");
        if (this.reflowSize > 0)
        {
            this.reflowURL = jsonObject.optString("reflowURL");
            this.reflowSpareURL = jsonObject.optString("reflowSpareURL");
            this.reflowFileName = URLUtil.guessFileName(this.reflowURL, null, null);
            // Unlike the other timestamps, reflowFileTime is read as a required string and then
            // parsed. A missing key throws JSONException, and a non-numeric value throws
            // NumberFormatException out of this method.
            this.reflowTimestamp = Long.parseLong(jsonObject.getString("reflowFileTime"));
            this.hasReflow = true;
        }

        // These fields are overwritten only when their key exists; otherwise the current values
        // stay.
        if (jsonObject.has("isSupplement"))
        {
            this.isSupplement = jsonObject.optBoolean("isSupplement");
        }
        if (jsonObject.has("parentContentId"))
        {
            this.parentContentId = jsonObject.optString("parentContentId");
        }
        // Each supplement is parsed recursively, then made a supplement of this issue whatever its
        // own JSON says. A free parent makes every supplement free, but a paid parent does not
        // clear a free supplement.
        if (jsonObject.has("supplements") && !jsonObject.isNull("supplements"))
        {
            JSONArray supplementsJsonArray = jsonObject.getJSONArray("supplements");
            for (int i = 0; i < supplementsJsonArray.length(); ++i)
            {
                Issue supplement = new Issue();
                supplement.fillObjectFromJSON(supplementsJsonArray.getJSONObject(i));
                if (this.isFree)
                {
                    supplement.isFree = true;
                }
                supplement.isSupplement = true;
                supplement.parentContentId = this.contentId;
                this.supplementsList.add(supplement);
            }
        }

        // Replaces any pending parts with the saved list. Each name must match a PartToDownload
        // name, because PartToDownload.valueOf throws IllegalArgumentException otherwise.
        if (jsonObject.has("partsToDownload") && !jsonObject.isNull("partsToDownload"))
        {
            this.partsToDownload.clear();
            JSONArray partsJsonArray = jsonObject.getJSONArray("partsToDownload");
            for (int i = 0; i < partsJsonArray.length(); ++i)
            {
                String part = partsJsonArray.getString(i);
                if (TextUtils.equals(part, "ENRICHEMENT")) // Misspelled part name mapped to the enum value
                {
                    part = "ENRICHMENT";
                }
                this.partsToDownload.add(PartToDownload.valueOf(part));
            }
        }

        // Cleared first so that keys from an earlier parse do not survive; only the eight keys
        // listed below are collected.
        if (!this.readerPropertiesMap.isEmpty())
        {
            this.readerPropertiesMap.clear();
        }
        addReaderProperty(jsonObject, "reflowType");
        addReaderProperty(jsonObject, "readerOrientation");
        addReaderProperty(jsonObject, "readingDirection");
        addReaderProperty(jsonObject, "zoomDisabled");
        addReaderProperty(jsonObject, "landscapeMode");
        addReaderProperty(jsonObject, "singlePageScaleMode");
        addReaderProperty(jsonObject, "pdfLinksDisplayed");
        addReaderProperty(jsonObject, "pdfLinksColor");
    }

    /**
     * Adds a key only when its value is non-empty, so an absent or empty key leaves no map entry
     * and parseToJSON writes nothing for it.
     */
    private void addReaderProperty(JSONObject jsonObject, String property)
    {
        String value = jsonObject.optString(property);
        if (!Utils.isEmptyString(value))
        {
            this.readerPropertiesMap.put(property, value);
        }
    }

    @Override
    public JSONObject parseToJSON()
    {
        // Writes the keys fillObjectFromJSON reads. Optional values that are zero, empty or
        // DEFAULT are left out, so reading them back gives the same defaults.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("contentId", this.contentId);
            if (!Utils.isEmptyString(this.idForPublisher))
            {
                jsonObject.put("code", this.idForPublisher);
            }
            jsonObject.put("publicationDate", this.publicationDate);
            jsonObject.put("name", this.issueName);
            // Written as 1 or 0 to match the numeric check on read.
            jsonObject.put("enabled", this.isEnabled ? 1 : 0);
            if (this.pageCount > 0)
            {
                jsonObject.put("pagesCount", this.pageCount);
            }
            if (this.previewDurationInSeconds > 0)
            {
                jsonObject.put("previewDurationInSeconds", this.previewDurationInSeconds);
            }
            if (!this.extractPagesList.isEmpty())
            {
                JSONArray previewPagesJsonArray = new JSONArray();
                for (int page : this.extractPagesList)
                {
                    previewPagesJsonArray.put(page);
                }
                jsonObject.put("previewPages", previewPagesJsonArray);
            }
            // DEFAULT is left out, and on read the missing key maps back to DEFAULT.
            if ((this.searchActivationState != null) && (this.searchActivationState != SearchActivationState.DEFAULT))
            {
                jsonObject.put("searchActivationStatus", SearchActivationState.toString(this.searchActivationState));
            }
            jsonObject.put("timestamp", this.issueTimestamp);

            jsonObject.put("productId", this.productId);
            if (!this.legacyProductIds.isEmpty())
            {
                JSONArray legacyProductIdsJsonArray = new JSONArray();
                for (String productId : this.legacyProductIds)
                {
                    legacyProductIdsJsonArray.put(productId);
                }
                jsonObject.put("legacyProductIds", legacyProductIdsJsonArray);
            }
            // free takes precedence over the purchase type, so a free issue reads back as free
            // with MANAGED.
            if (this.isFree)
            {
                jsonObject.put("productType", "free");
            }
            else if (this.purchaseItemType == PurchaseItemType.MANAGED)
            {
                jsonObject.put("productType", "non-consumable");
            }
            else if (this.purchaseItemType == PurchaseItemType.CONSUMABLE)
            {
                jsonObject.put("productType", "consumable");
            }

            jsonObject.put("coverURL", this.coverURL);
            jsonObject.put("coverSpareURL", this.coverSpareURL);
            jsonObject.put("coverHDURL", this.coverHDURL);
            jsonObject.put("coverHDSpareURL", this.coverHDSpareURL);

            jsonObject.put("coverTimestamp", this.coverTimestamp);

            // Sizes are always written, but the URLs and times only when the size is positive, as
            // on the read side. File names are not written because the reader rebuilds them.
            jsonObject.put("pdfFileSize", this.pdfSize);
            if (this.pdfSize > 0)
            {
                jsonObject.put("documentURL", this.pdfURL);
                jsonObject.put("documentSpareURL", this.pdfSpareURL);
                jsonObject.put("pdfFileTime", this.pdfTimestamp);
                jsonObject.put("pdfDecryptionKey", this.pdfDecryptionKey);
            }

            jsonObject.put("enrichmentFileSize", this.enrichmentSize);
            if (this.enrichmentSize > 0)
            {
                jsonObject.put("enrichmentURL", this.enrichmentURL);
                jsonObject.put("enrichmentSpareURL", this.enrichmentSpareURL);
                jsonObject.put("enrichmentFileTime", this.enrichmentTimestamp);
            }

            jsonObject.put("reflowFileSize", this.reflowSize);
            if (this.reflowSize > 0)
            {
                jsonObject.put("reflowURL", this.reflowURL);
                jsonObject.put("reflowSpareURL", this.reflowSpareURL);
                jsonObject.put("reflowFileTime", this.reflowTimestamp);

                this.hasReflow = true;
            }

            if (this.isSupplement)
            {
                jsonObject.put("isSupplement", true);
            }
            if (!Utils.isEmptyString(this.parentContentId))
            {
                jsonObject.put("parentContentId", this.parentContentId);
            }
            // Supplements nest recursively through their own parseToJSON, each carrying
            // isSupplement and its parentContentId.
            if (!this.supplementsList.isEmpty())
            {
                JSONArray supplementsJsonArray = new JSONArray();
                for (Issue supplement : this.supplementsList)
                {
                    supplementsJsonArray.put(supplement.parseToJSON());
                }
                jsonObject.put("supplements", supplementsJsonArray);
            }

            // Parts are written by enum name, which valueOf turns back into the same value on
            // read.
            if (!this.partsToDownload.isEmpty())
            {
                JSONArray partsJsonArray = new JSONArray();
                for (PartToDownload part : this.partsToDownload)
                {
                    partsJsonArray.put(part.toString());
                }
                jsonObject.put("partsToDownload", partsJsonArray);
            }

            // Reader properties go back as top-level keys, where addReaderProperty looks for them.
            for (Map.Entry<String, String> entry : this.readerPropertiesMap.entrySet())
            {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

            return jsonObject;
        }
        catch (JSONException e)
        {
            // Any JSONException drops the whole object, so callers get null rather than a partial
            // JSON.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Two issues are equal when they are the same class and share a contentId, even if every
        // other field differs.
        if (this.getClass() == o.getClass())
        {
            Issue parsedObject = (Issue) o;
            return TextUtils.equals(parsedObject.contentId, this.contentId);
        }
        return false;
    }

    @Override
    public boolean isNil()
    {
        // An issue without a contentId, such as a newly constructed one, counts as the null
        // object.
        return Utils.isEmptyString(this.contentId);
    }


    /** This enum is used for knowing which part has to be downloaded. */
    public enum PartToDownload
    {
        DOCUMENT,
        ENRICHMENT,
        REFLOW,
        /**
         * ALL is a request that addPartToBeDownloaded expands into concrete parts.
         */
        ALL
    }

    /**
     * Per-issue search override, read from "searchActivationStatus".
     */
    private enum SearchActivationState
    {
        ENABLED,
        DISABLED,
        DEFAULT;

        /**
         * Any text other than "activated" or "deactivated", including the empty string for an
         * absent key, gives DEFAULT.
         */
        private static SearchActivationState fromString(String str)
        {
            if (TextUtils.equals(str, "activated"))
            {
                return ENABLED;
            }
            else if (TextUtils.equals(str, "deactivated"))
            {
                return DISABLED;
            }
            else
            {
                return DEFAULT;
            }
        }

        private static String toString(SearchActivationState searchActivationState)
        {
            // DEFAULT maps to an empty string. parseToJSON never writes it because it skips
            // DEFAULT.
            switch (searchActivationState)
            {
                case ENABLED:
                {
                    return "activated";
                }

                case DISABLED:
                {
                    return "deactivated";
                }

                default:
                {
                    return "";
                }
            }
        }
    }
}

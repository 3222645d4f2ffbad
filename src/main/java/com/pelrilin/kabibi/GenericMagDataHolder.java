/*
 * Holds the app-wide catalog and user data in memory and sets up process-wide services when the
 * application starts. onCreate registers crash reporting and analytics, tries to start an optional
 * tagger, then publishes this object as the shared instance and builds its collections and file
 * paths. The rest of the app reads and fills these lists and the issue map through the add, clear,
 * lookup and getter methods, which share no locking. Lookups that miss return a fresh empty model
 * object rather than null.
 */
package com.pelrilin.kabibi;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GenericMagDataHolder
        extends MultiDexApplication
{
    private static GenericMagDataHolder genericMagDataHolder;

    private List<StoreSubscription> storeSubscriptionsList;
    private List<IssueRubric> issueRubricsList;
    private List<OverviewEntry> overviewEntries;
    private List<PlusSectionLink> plusSectionLinkList;
    private List<RssFeed> rssFeedList;
    private List<ProtectedUrl> protectedUrlList;
    private Map<String, Issue> issuesMap;
    private String issueFilePath;
    private RequestQueue requestQueue;

    /**
     * Returns the instance that onCreate stored. Call it only after onCreate has run: before then
     * it builds a new object through the public constructor whose collections are still null,
     * because only initGenericMagModel creates them.
     */
    public static synchronized GenericMagDataHolder getSharedInstance() {
        if (genericMagDataHolder == null) {
            genericMagDataHolder = new GenericMagDataHolder();
        }

        return genericMagDataHolder;
    }

    public GenericMagDataHolder() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Initialize flurry agent with no logs enabled
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

        // Init Tagger (ACPM) if it is available
        initACPMTaggerIfAvailable();

        // The instance is stored before the model is built, so the static holder and the
        // framework-created application are the same object.
        genericMagDataHolder = this;
        genericMagDataHolder.initGenericMagModel();
    }

    // Init Tagger (ACPM) if it is available
    private void initACPMTaggerIfAvailable()  {
        try {
            Class<?> tagger = Class.forName("fr.acpm.mesure.library.android.Tagger");
            Method initMethod = tagger.getMethod("init", Context.class);
            // The tagger's init is a static method, so it is invoked with a null receiver. When
            // the library is not on the classpath, the exception is only logged and startup
            // continues.
            initMethod.invoke(null, this);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void initGenericMagModel() {
        // Load app parameter values specific to current app
        Properties appParametersFile = new Properties();
        InputStream inputStream;
        // If the asset cannot be opened or parsed, the Properties stay empty, so the getProperty
        // calls below return null and the matching AppParameters fields end up null.
        try {
            inputStream = getAssets().open("generic_properties.xml");
            appParametersFile.loadFromXML(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Initialize AppParameters attributes from values found in "generic_properties.xml"
        AppParameters.APP_ID = appParametersFile.getProperty("AppID");
        AppParameters.BASE_64_ENCODED_PUBLIC_KEY = appParametersFile.getProperty("Base64EncodedPublicKey");

        // Define file work paths
        String filePath;
        // getExternalFilesDir returns null when external storage is unavailable, so the code falls
        // back to internal storage. For example, with a base of "/data/files", issues go to
        // "/data/files/issues" and RSS to "/data/files/rss", while images and cache always sit
        // under the cache directory.
        File file = getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        if (file == null) {
            filePath = getFilesDir().getAbsolutePath();
        } else {
            filePath = file.getAbsolutePath();
        }

        issueFilePath = filePath + "/issues";
        AppParameters.RSS_FILES_PATH = filePath + "/rss";
        AppParameters.IMG_FILES_PATH = getCacheDir() + "/img";
        AppParameters.CACHE_FILES_PATH = getCacheDir() + "/cache";

        // Init collections that will handle catalog/user data (= generic mag model)
        storeSubscriptionsList = new ArrayList<>();
        issueRubricsList = new ArrayList<>();
        overviewEntries = new ArrayList<>();
        plusSectionLinkList = new ArrayList<>();
        rssFeedList = new ArrayList<>();
        protectedUrlList = new ArrayList<>();
        issuesMap = new HashMap<>();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Creates the Volley queue on first use and reuses it afterwards. onTerminate clears it, so a
     * later call builds a new one.
     */
    public RequestQueue getVolleyRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack());
        }

        return requestQueue;
    }

    public String getIssueFilePath() {
        return issueFilePath;
    }

    /**
     * Writes the same literal version string that isFirstRunForCurrentVersionNumber compares
     * against. The two literals must be changed together, or every launch will count as a first
     * run.
     */
    public void saveCurrentVersionNumberToPref() {
        getApplicationContext().getSharedPreferences("system_prefs", 0).edit()
                .putString("version_code", "5.3.2").apply();
    }

    public boolean isFirstRunForCurrentVersionNumber() {
        String storedVersionCode =
                getApplicationContext().getSharedPreferences("system_prefs", 0).getString("version_code", "");
        // A missing preference reads as "", which differs from the version string, so a fresh
        // install counts as a first run until saveCurrentVersionNumberToPref is called.
        return !TextUtils.equals("5.3.2", storedVersionCode);
    }

    // Management of storeSubscriptionsList genericMagData
    public void clearStoreSubscriptionsList() {
        if (!storeSubscriptionsList.isEmpty()) {
            storeSubscriptionsList.clear();
        }
    }

    public void addStoreSubscription(StoreSubscription storeSubscription) {
        storeSubscriptionsList.add(storeSubscription);
    }

    public List<StoreSubscription> getStoreSubscriptionsList() {
        return storeSubscriptionsList;
    }

    // Management of overviewEntries genericMagData
    public void clearOverviewEntries() {
        if (!overviewEntries.isEmpty()) {
            overviewEntries.clear();
        }
    }

    /**
     * Duplicates are detected with contains, which relies on OverviewEntry's equals. Store
     * subscriptions, RSS feeds, protected URLs and plus links are appended without this check.
     */
    public void addOverviewEntry(OverviewEntry overviewEntry) {
        if (!overviewEntries.contains(overviewEntry)) {
            overviewEntries.add(overviewEntry);
        }
    }

    public List<OverviewEntry> getOverviewEntries() {
        return overviewEntries;
    }

    // Management of issueRubricsList genericMagData
    public void clearIssueRubrics() {
        if (!issueRubricsList.isEmpty()) {
            issueRubricsList.clear();
        }
    }

    public void addIssueRubric(IssueRubric issueRubric) {
        if (!issueRubricsList.contains(issueRubric)) {
            issueRubricsList.add(issueRubric);
        }
    }

    public List<IssueRubric> getIssueRubrics() {
        return issueRubricsList;
    }

    /**
     * Never returns null: when no identifier matches, callers receive a new ALaUneEntry instead.
     */
    public OverviewEntry getOverviewEntryById(String overviewEntryId) {
        for (OverviewEntry overviewEntry : overviewEntries) {
            if (TextUtils.equals(overviewEntry.identifier, overviewEntryId)) {
                return overviewEntry;
            }
        }

        return new ALaUneEntry();
    }

    public IssueRubric getRubricById(String rubricId) {
        for (IssueRubric rubric : issueRubricsList) {
            if (TextUtils.equals(rubric.getRubricId(), rubricId)) {
                return rubric;
            }
        }

        return new IssueRubric("");
    }

    // Management of loaded_issues genericMagData
    public void addIssue(Issue issue) {
        issuesMap.put(issue.contentId, issue);
    }

    /**
     * Returns a copy of the map values, so changing the list does not touch issuesMap. The other
     * list getters return the live lists.
     */
    public List<Issue> getLoadedIssuesList() {
        return new ArrayList<>(issuesMap.values());
    }

    /**
     * Searches top-level issues first, then one level of supplements. Because HashMap iteration
     * order is not defined, when two main issues hold supplements with the same contentId, it is
     * unspecified which one is returned. A miss yields a new empty Issue.
     */
    public Issue getIssueByContentId(String contentId) {
        Issue issue = issuesMap.get(contentId);

        // Try to find an issue matching current contentId
        if (issue != null) {
            return issue;
        }

        // If there is no direct issue match, try to find a match in all issues supplements lists
        for (Map.Entry<String, Issue> entry : issuesMap.entrySet()) {
            Issue mainIssue = entry.getValue();

            if (!mainIssue.getSupplementsList().isEmpty()) {
                // Try to find an issue matching contentId and that is a supplement
                for (Issue supplementIssue : mainIssue.getSupplementsList()) {
                    if (TextUtils.equals(supplementIssue.contentId, contentId)) {
                        return supplementIssue;
                    }
                }
            }
        }

        return new Issue();
    }

    /**
     * Removes only top-level entries. A supplement found through getIssueByContentId is not a map
     * key, so removing by its id leaves the map unchanged.
     */
    public void removeIssueByContentId(String contentId) {
        issuesMap.remove(contentId);
    }

    // Management of rubrics content ids
    public IssueRubric getRubricForContentId(String contentId) {
        for (IssueRubric issueRubric: getIssueRubrics()) {
            if (issueRubric.getRelatedContentIdsList().contains(contentId)) {
                return issueRubric;
            }
        }

        return new IssueRubric("");
    }

    /**
     * True when any rubric lists the content id among its offered ids, and false for an empty
     * rubric list.
     */
    public boolean isContentIdOffered(String contentId) {
        for (IssueRubric issueRubric: getIssueRubrics()) {
            if (issueRubric.getOfferedContentIdsList().contains(contentId)) {
                return true;
            }
        }

        return false;
    }

    // Management of RssFeeds
    public void addRssFeed(RssFeed feed) {
        rssFeedList.add(feed);
    }

    public RssFeed getRssFeedByTitle(String feedTitle) {
        for (RssFeed feed : rssFeedList) {
            if(TextUtils.equals(feed.getTitle(), feedTitle)) {
                return feed;
            }
        }

        return new RssFeed();
    }

    public List<RssFeed> getRssFeedList() {
        return rssFeedList;
    }

    public void clearRssFeedsList() {
        if (!rssFeedList.isEmpty()) {
            rssFeedList.clear();
        }
    }

    // Management of Protected URLs
    public void clearProtectedUrlList() {
        if (!protectedUrlList.isEmpty()) {
            protectedUrlList.clear();
        }
    }

    /**
     * Resolves the algorithm from its name before storing the entry. No duplicate check is made,
     * so the same URL can appear more than once.
     */
    public void addProtectedUrl(String url, String algorithmName) {
        ProtectedUrl protectedUrl = new ProtectedUrl(url);
        protectedUrl.setProtectionAlgorithmByName(algorithmName);

        protectedUrlList.add(protectedUrl);
    }

    public List<ProtectedUrl> getProtectedUrlList() {
        return protectedUrlList;
    }

    // Management of Plus section Links
    public void clearPlusSectionLinkList() {
        if (!plusSectionLinkList.isEmpty()) {
            plusSectionLinkList.clear();
        }
    }

    public void addPlusSectionLink(PlusSectionLink plusSectionLink) {
        plusSectionLinkList.add(plusSectionLink);
    }

    public List<PlusSectionLink> getPlusSectionLinkList() {
        return plusSectionLinkList;
    }

    @Override
    public void onTerminate() {
        // Stops the Volley queue's dispatch threads and drops the reference, so no stopped queue
        // is handed out afterwards.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = null;

        super.onTerminate();
    }
}

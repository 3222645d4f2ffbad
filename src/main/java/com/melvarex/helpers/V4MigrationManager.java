package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves version 4 data stored under the app's external storage folder (app data, previews,
 * bookmarks and issue files) into the current structures, and deletes the old folders after the
 * issues are moved.
 */
public class V4MigrationManager extends ContextWrapper {

    // Bookmarks
    public static final String BOOKMARKS_FILE_NAME = "bookmarks";

    // Owned Issues
    private static final String PREVIEWS_FILE_NAME = "previews";
    private static final String PREVIEWS_LIST = "previewsList";

    // App Data
    private static final String SECURE_FILE_NAME = "app_data";

    private String v4IssueFilePath;
    private String v4JsonFilePath;
    private String v4MenuIconsFilePath;
    private String v4CoversCacheFilePath;
    private SecureDataHandler secureDataHandler;
    private List<String> onDeviceContentIdsList;
    private boolean pdfIssueMigrationFailed;

    public V4MigrationManager(Context base) {
        super(base);

        // Set v4 content path
        v4IssueFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/issues";
        v4JsonFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/.json";
        v4MenuIconsFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/menuIcons";
        v4CoversCacheFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/coversCache";
        // Owned ids and editor credentials are written through this shared handler.
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        onDeviceContentIdsList = new ArrayList<>();
    }

    /**
     * Migration handling for app_data file. If a user was an editorial subscriber, we migrate his data
     */
    public void migrateAppData() {
        // Open app_data file for v4
        try {
            // Failures are only logged. If parsing stops partway, the credentials may already be
            // set while the consumable ids are not.
            String jsonData = GenericFileUtils.readEncryptedFileFromExternalStorage(v4JsonFilePath, SECURE_FILE_NAME);
            JSONObject json = new JSONObject(jsonData);

            // Editorial subscription
            if (json.has("editorSubscription")) {
                JSONObject editorialJsonObject = json.getJSONObject("editorSubscription");
                String login = editorialJsonObject.optString("editorSubscriptionLogin");
                String password = editorialJsonObject.optString("editorSubscriptionPassword");
                secureDataHandler.getActiveEditorSubscription().setEditorSubscriptionCredentials(login, password);
            }

            // consumableIssuesList
            if (json.has("consumableIssuesList") && !json.isNull("consumableIssuesList")) {
                JSONArray consumableIssuesList = json.getJSONArray("consumableIssuesList");
                for (int i = 0; i < consumableIssuesList.length(); i++) {
                    // optString returns an empty string for a missing entry, and that empty string
                    // is still added as an owned id.
                    String ownedIssueContentId = consumableIssuesList.optString(i);
                    secureDataHandler.addOwnedItemId(ownedIssueContentId);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Migrate previously owned consumable issue IDs.
     */
    public void migrateLegacyOwnedContentIds() {
        GenericMagDataHolder gmh = GenericMagDataHolder.getSharedInstance();

        //get saved previews from shared preferences for this subscription
        SharedPreferences sharedPreferences = gmh.getSharedPreferences(PREVIEWS_FILE_NAME, Context.MODE_PRIVATE);
        String encodedPreviews = sharedPreferences.getString(PREVIEWS_LIST, null);
        String previewsJson = GenericFileUtils.decryptText(encodedPreviews);

        List<String> previewsListIds = new ArrayList<>();
        // If a preview entry fails to parse, the ids collected before it are kept and the rest are
        // ignored.
        try {
            JSONObject previewsJSON = new JSONObject(previewsJson);
            JSONArray previewsArray = previewsJSON.getJSONArray(PREVIEWS_LIST);
            for (int i = 0; i < previewsArray.length(); i++) {
                JSONObject preview = previewsArray.getJSONObject(i);
                previewsListIds.add(preview.getString("contentId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // consumable issues have been stored inside registeredPreviews
        List<String> ownedIssuesList = new ArrayList<>(onDeviceContentIdsList);
        // Remove preview ids from owned issue list
        // There's no way to differentiate between consumable issues and preview ids
        // from a filesystem scan. So we store the remaining ones, which are treated as owned issues.
        ownedIssuesList.removeAll(previewsListIds);

        // foreach id in consumable list, store it as an owned item
        for (String ownedIssueId : ownedIssuesList) {
            secureDataHandler.addOwnedItemId(ownedIssueId);
        }
    }

    /**
     * Migration for Public Bookmarks.
     */
    public void migrateMagBookmarks() {
        migrateBookmarksForNodeName("Public");
    }

    /**
     * Migration for Corporate Bookmarks.
     *
     * @param nodeName Name of the User Node
     */
    public void migrateCorporateBookmarksForAccount(String nodeName) {
        migrateBookmarksForNodeName(nodeName);
    }

    /**
     * Migrate the bookmarks for a node name, copies them to new directory and delete from old v4
     */
    private void migrateBookmarksForNodeName(String nodeName) {
        try {
            String jsonData = GenericFileUtils.readEncryptedFileFromExternalStorage(v4JsonFilePath, BOOKMARKS_FILE_NAME);
            JSONObject json = new JSONObject(jsonData);
            if (json.has(nodeName)) {
                BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
                JSONObject publicUserNodeJson = json.getJSONObject(nodeName);

                // names() returns null for an empty node, and the loop below would otherwise
                // dereference it.
                if (publicUserNodeJson.names() == null) {
                    // No bookmarks for this user node
                    return;
                }
                // The bookmarks manager is emptied before this node's bookmarks are added.
                // Whatever it held is replaced by the migrated set when it is saved.
                bookmarksManager.clearAllBookmarks();
                //Foreach key inside the user node
                for (int i = 0; i < publicUserNodeJson.names().length(); ++i) {
                    //Foreach array inside a key of the node
                    String contentId = publicUserNodeJson.names().getString(i);
                    JSONArray bookmarks = publicUserNodeJson.getJSONArray(contentId);
                    for (int j = 0; j < bookmarks.length(); j++) {
                        //Transform JSONObject to Bookmark object and add to the list
                        JSONObject bookmark = bookmarks.getJSONObject(j);
                        Bookmark bookmarkToAdd = new Bookmark();
                        bookmarkToAdd.contentId = contentId;
                        bookmarkToAdd.label = bookmark.getString("label");
                        bookmarkToAdd.pageNumber = bookmark.getInt("pageNumber");
                        bookmarksManager.addBookmark(bookmarkToAdd);
                    }
                }

                // Save bookmarks in new structure
                bookmarksManager.saveBookmarksData(getBaseContext());

                // Remove migrated user node name from current bookmark list
                json.remove(nodeName);
                GenericFileUtils.saveEncryptedDataInExternalStorage(v4JsonFilePath, BOOKMARKS_FILE_NAME, json.toString());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return List of content ids
     */
    public List<String> getOnDeviceContentIdsList() {
        // This returns the live list, so changes made by the caller affect later migration steps.
        return onDeviceContentIdsList;
    }

    /**
     * Generate a list of content ids of any issue stored on device.
     */
    public void generateContentIdsList() {
        File file = new File(v4IssueFilePath);
        if (file.isDirectory()) {
            // listFiles returns null when the folder cannot be read, and in that case nothing is
            // added.
            if (file.listFiles() != null) {
                File[] files = file.listFiles();
                for (File issueFileOnDevice : files) {
                    // Issue content
                    if (issueFileOnDevice.getName().contains(".json")) {
                        addContentIdToList(issueFileOnDevice.getName());
                    } else if (issueFileOnDevice.isDirectory()) {
                        // Folder names longer than 12 characters are treated as account folders
                        // whose subfolders each hold one issue. Shorter names are treated as a
                        // single issue folder.
                        if (issueFileOnDevice.getName().length() > 12) { // Folders with long names contain issue subfolders
                            File[] dirs = issueFileOnDevice.listFiles();
                            for (File issueDirOnDevice : dirs) {
                                extractContentIdFromJsonFile(issueDirOnDevice);
                            }
                        } else {
                            extractContentIdFromJsonFile(issueFileOnDevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts the issue content id from its json file.
     *
     * @param issueDirOnDevice File object
     */
    private void extractContentIdFromJsonFile(File issueDirOnDevice) {
        String[] jsonFileList = issueDirOnDevice.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        if (jsonFileList != null && jsonFileList.length > 0) {
            // Only the first json file in a folder is used as that issue's content id.
            addContentIdToList(jsonFileList[0]);
        }
    }

    /**
     * Add the content id to list if it not already added.
     *
     * @param jsonFileName Name of the json file which is also the content id of the issue
     */
    private void addContentIdToList(String jsonFileName) {
        // replace removes every ".json" in the name, not only the suffix. For example, "abc.json"
        // gives "abc".
        String contentId = jsonFileName.replace(".json", "");
        // Duplicates are skipped, so an id found both as a loose json file and inside a folder is
        // listed once.
        if (!onDeviceContentIdsList.contains(contentId)) {
            onDeviceContentIdsList.add(contentId);
        }
    }

    /**
     * Migrates issues files for Kabibi Mag
     *
     * @return True if any owned issue was migrated
     */
    public boolean moveMagOwnedIssues() {
        return moveOwnedIssuesForPath(v4IssueFilePath);
    }

    /**
     * Migrate issues files for Kabibi Corporate.
     *
     * @param nodeName Name of the user node
     * @return True if any owned issue was migrated
     */
    public boolean moveCorporateOwnedIssues(String nodeName) {
        // Corporate issues live in a subfolder named after the user node. That subfolder is
        // removed after migration.
        String accountLocalFilePath = v4IssueFilePath + File.separator + nodeName;
        return moveOwnedIssuesForPath(accountLocalFilePath);
    }

    /**
     * Migrate all issues files from given path, dispatch pdf or mz files processing.
     *
     * @param path File path on external storage
     * @return True if any owned issue was migrated
     */
    private boolean moveOwnedIssuesForPath(String path) {
        // Delete menuIcons folder
        GenericFileUtils.deleteFolderRecursively(v4MenuIconsFilePath);
        // Delete coversCache folder
        GenericFileUtils.deleteFolderRecursively(v4CoversCacheFilePath);

        boolean userFoundIssues = false;
        pdfIssueMigrationFailed = false;
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            File[] folderList = folder.listFiles();
            for (File issueFile : folderList) {
                if (issueFile.isDirectory()) {
                    // pdf or reflow ?
                    if (!migratePdfIssue(issueFile)) {
                        // try mz, depends on json file
                        String[] mzFileName = issueFile.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".mz");
                            }
                        });
                        if (mzFileName != null && mzFileName.length > 0) {
                            if (migrateMzIssue(mzFileName[0])) {
                                userFoundIssues = true;
                            }
                        }
                    } else {
                        userFoundIssues = true;
                    }
                } else if (issueFile.getName().contains(".mz")) {
                    if (migrateMzIssue(issueFile.getName())) {
                        userFoundIssues = true;
                    }
                }
            }
        }

        // Corporate builds keep the shared issues root and delete only an account subfolder. The
        // mag build deletes both the issues folder and the .json folder, so migrateAppData and the
        // bookmark migrations must run before this. The issues folder is kept if a pdf issue
        // failed to move.
        if (AppParameters.IS_APPLICATION_A_CORPORATE) {
            // Delete migrated account folder
            if (!TextUtils.equals(path, v4IssueFilePath) && !pdfIssueMigrationFailed) {
                GenericFileUtils.deleteFolderRecursively(path);
            }
        } else {
            // Delete issues folder for application
            if (!pdfIssueMigrationFailed) {
                GenericFileUtils.deleteFolderRecursively(path);
            }
            // Delete .json folder for application
            GenericFileUtils.deleteFolderRecursively(v4JsonFilePath);
        }
        return userFoundIssues;
    }


    /**
     * Look at pdf file and updates json issue file with necessary information.
     *
     * @param fullPathIssue Folder path where pdf file is (base content path)
     * @return True if issue is a pdf/reflow
     */
    private boolean migratePdfIssue(File fullPathIssue) {
        String[] pdfFileName = fullPathIssue.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        });

        if (pdfFileName != null && pdfFileName.length > 0) {
            String contentId = pdfFileName[0].replace(".pdf", "");
            GenericMagDataHolder datasource = GenericMagDataHolder.getSharedInstance();
            Issue localStorageIssue = datasource.getIssueByContentId(contentId);
            // Only issues that the datasource knows (not nil) and the user owns are migrated.
            // Everything else falls through to the mz check.
            if (!localStorageIssue.isNil() && secureDataHandler.isIssueOwned(localStorageIssue)) {
                // Copy data into Issue object
                Issue issue = new Issue();
                try {
                    issue.fillObjectFromJSON(localStorageIssue.parseToJSON());
                    migratePdfIssueFiles(fullPathIssue, issue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This returns true whenever the issue is owned, even if copying or moving fails
                // inside the try. The caller then skips the mz check for this folder.
                return true;
            }
        }
        return false;
    }

    /**
     * Look at mz file and updates json issue file with necessary information.
     *
     * @param mzFileName Name of the issue
     * @return True if issue is a mobizen
     */
    private boolean migrateMzIssue(String mzFileName) {
        String contentId = mzFileName.replace(".mz", "");
        GenericMagDataHolder datasource = GenericMagDataHolder.getSharedInstance();
        Issue localStorageIssue = datasource.getIssueByContentId(contentId);

        if (!localStorageIssue.isNil() && secureDataHandler.isIssueOwned(localStorageIssue)) {
            // Copy data into Issue object
            Issue issue = new Issue();
            try {
                issue.fillObjectFromJSON(localStorageIssue.parseToJSON());

                // Reset timestamps
                issue.issueTimestamp = 0;
                issue.pdfTimestamp = 0;
                issue.enrichmentTimestamp = 0;
                issue.reflowTimestamp = 0;

                // The same issue json is written under both the .json and the .pdf name in the
                // issue's local storage path.
                GenericFileUtils.saveEncryptedDataInExternalStorage(issue.getLocalStoragePath(), issue.contentId + ".json", issue.parseToJSON().toString());
                GenericFileUtils.saveEncryptedDataInExternalStorage(issue.getLocalStoragePath(), issue.contentId + ".pdf", issue.parseToJSON().toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Parse the json content of a pdf file and set necessary keys to json content.
     * Rename pdf to the issue's pdf name.
     * Move enrichment directory and content into enrichment folder and delete old path.
     *
     * @param oldIssuePath Path where old files are
     * @param issue        Issue instance
     */
    private void migratePdfIssueFiles(File oldIssuePath, Issue issue) {
        // Move folder
        try {
            File destFolder = new File(issue.getLocalStoragePath());
            // The folder is moved first because the issue json is then read from the new local
            // storage path.
            GenericFileUtils.moveDirectory(oldIssuePath, destFolder);

            String details = GenericFileUtils.readEncryptedFileFromExternalStorage(issue.getLocalStoragePath(), issue.contentId + ".json");
            JSONObject jsonIssue = new JSONObject(details);

            long pdfTime = jsonIssue.optLong("pdfFileTime");
            long enrichmentTime = jsonIssue.optLong("enrichmentFileTime");
            long reflowTime = jsonIssue.optLong("reflowFileTime");
            // The issue timestamp is the largest of the three file times, and a missing key reads
            // as 0. For example, pdf 100, enrichment 250 and reflow 0 give 250.
            long issueTimestamp = pdfTime;

            if (enrichmentTime > issueTimestamp) {
                issueTimestamp = enrichmentTime;
            }
            if (reflowTime > issueTimestamp) {
                issueTimestamp = reflowTime;
            }

            issue.issueTimestamp = issueTimestamp;
            issue.pdfTimestamp = pdfTime;
            issue.enrichmentTimestamp = enrichmentTime;
            issue.reflowTimestamp = reflowTime;

            GenericFileUtils.saveEncryptedDataInExternalStorage(issue.getLocalStoragePath(), issue.contentId + ".json", issue.parseToJSON().toString());

            // Rename pdf file
            File pdf = new File(issue.getLocalStoragePath(), issue.contentId + ".pdf");
            // The pdf is renamed only after the json has been saved. Its name before the rename is
            // contentId + ".pdf", and afterwards it is the issue's pdfName.
            if (pdf.exists()) {
                pdf.renameTo(new File(issue.getLocalStoragePath(), issue.pdfName));
            }

            // Rename directory
            File oldEnrichment = new File(issue.getLocalStoragePath(), "enrichements");
            if (oldEnrichment.exists()) {
                // The legacy folder name "enrichements" is renamed to "enrichment", and the old
                // path is then deleted recursively.
                oldEnrichment.renameTo(new File(issue.getLocalStoragePath(), "enrichment"));
                GenericFileUtils.deleteFolderRecursively(oldEnrichment.getPath());
            }
        } catch (IOException | JSONException e) {
            pdfIssueMigrationFailed = true;
            e.printStackTrace();
        }
    }
}

/*
 * Keeps an in-memory index of the issues that are fully present under the issue files folder,
 * keyed by content id. refreshStoredIssuesMap rebuilds that index from disk. It decrypts the first
 * JSON file in each subfolder into an Issue and keeps the issue only if the folder name equals its
 * content id and a PDF is present. The lookup methods read the index, so they reflect disk only as
 * of the last refresh. The delete and timestamp methods work directly on the files and do not
 * update the index.
 */
package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton used to hold a map of all the issues downloaded and available offline on the device, with contentId used as key.
 */
public class LocalStorageManager
{
    /**
     * Created on the first getLocalStorageManagerSharedInstance call and then returned to every
     * later caller.
     */
    private static LocalStorageManager localStorageManagerSharedInstance;
    /**
     * Filled only by addCompleteIssuesToMap and emptied at the start of each refresh, so an issue
     * deleted from disk stays here until the next refresh.
     */
    private Map<String, Issue> localStorageMap = new HashMap<>();

    public static LocalStorageManager getLocalStorageManagerSharedInstance()
    {
        if (localStorageManagerSharedInstance == null)
        {
            localStorageManagerSharedInstance = new LocalStorageManager();
        }
        return localStorageManagerSharedInstance;
    }

    private LocalStorageManager()
    {
    }

    public boolean isIssueOnStorage(Issue anIssue)
    {
        // Answers from the index alone, so it is false for an issue downloaded after the last
        // refresh.
        return localStorageMap.containsKey(anIssue.contentId);
    }

    public synchronized List<Issue> getOnStorageIssuesList()
    {
        // Returns a new list, so callers can change it without altering the index.
        List<Issue> issues = new ArrayList<>(localStorageMap.values());
        return issues;
    }

    public void deleteIssue(Issue anIssue)
    {
        String filePath = anIssue.getLocalStoragePath();
        // The trailing separator is appended before the path is passed to the recursive folder
        // delete.
        filePath = filePath + File.separatorChar;
        GenericFileUtils.deleteFolderRecursively(filePath);
    }

    public void deleteTmpFilesFromFolder(final File folder)
    {
        FilenameFilter tmpFilesFilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File f, String s)
            {
                // The format call builds the tmp suffix at runtime, and each entry name's ending
                // is compared with it.
                return s.endsWith(String.format("%s_tmp", ""));
            }
        };

        // list returns null when the folder does not exist or cannot be read, which the next check
        // covers.
        String[] tmpFiles = folder.list(tmpFilesFilter);
        if (tmpFiles != null && tmpFiles.length != 0)
        {
            for (String tmpFile : tmpFiles)
            {
                // wipe out traces
                GenericFileUtils.deleteFileIfExists(folder.getPath(), tmpFile);
            }
        }
    }

    public Issue getStoredIssueByContentId(String contentId)
    {
        // Never returns null: a content id missing from the index yields a new, empty Issue
        // instead.
        if (localStorageMap.get(contentId) == null)
        {
            return new Issue();
        }
        else
        {
            return localStorageMap.get(contentId);
        }
    }

    public long getDownloadTimestampForIssue(Issue anIssue)
    {
        // The timestamp is the last modification time of the issue's PDF in its storage folder; 0
        // means that file does not exist.
        File readFile = new File(anIssue.getLocalStoragePath(), anIssue.pdfName);
        if (readFile.exists())
        {
            return readFile.lastModified();
        }
        return 0l;
    }

    /**
     * Besides reporting whether a PDF is present, it renames the first PDF found to the issue's
     * current pdfName when the names differ. Later lookups by pdfName, such as
     * getDownloadTimestampForIssue, then find the file. Which PDF counts as first depends on
     * File.list order, which is not specified.
     */
    private boolean isDocumentDownloadedForIssue(Issue anIssue)
    {
        if (anIssue.isNil())
            return false;

        FilenameFilter pdfFilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File f, String s)
            {
                return s.endsWith(".pdf");
            }
        };

        File location = new File(anIssue.getLocalStoragePath());

        // List all files that are pdf in this folder
        String[] files = location.list(pdfFilter);

        if (files == null || files.length == 0)
        {
            return false;
        }

        File previousFile = new File(anIssue.getLocalStoragePath(), files[0]);
        File newFile = new File(anIssue.getLocalStoragePath(), anIssue.pdfName);

        // Rename the previously saved pdf in case the file name has changed
        if (previousFile.exists())
        {
            if (!TextUtils.equals(previousFile.getName(), newFile.getName()))
            {
                previousFile.renameTo(newFile);
            }

            return true;
        }

        return false;
    }

    /**
     * True only when an enrichment subfolder exists, is a directory and holds at least one entry;
     * an empty folder counts as not downloaded.
     */
    boolean areEnrichmentDownloadedForIssue(Issue anIssue)
    {
        String path = anIssue.getLocalStoragePath();
        File enrichmentDirectory = new File(path, "enrichment");
        if (!enrichmentDirectory.exists())
            return false;

        return enrichmentDirectory.isDirectory() && enrichmentDirectory.list().length > 0;
    }

    /**
     * Same rule as the enrichment check, applied to the reflow subfolder.
     */
    boolean isReflowDownloadedForIssue(Issue anIssue)
    {
        String path = anIssue.getLocalStoragePath();
        File reflowDirectory = new File(path, "reflow");
        if (!reflowDirectory.exists())
            return false;

        return reflowDirectory.isDirectory() && reflowDirectory.list().length > 0;
    }

    public void refreshStoredIssuesMap()
    {
        // Cleared first so that issues whose folders were removed since the last refresh drop out.
        localStorageMap.clear();
        String currentIssuesDirPath = AppParameters.ISSUE_FILES_PATH;

        File folder = new File(currentIssuesDirPath);
        // If the issue files path is missing or is not a directory, the index stays empty.
        if (folder.isDirectory())
        {
            File[] fList = folder.listFiles();
            if (fList != null)
            {
                for (File file : fList)
                {
                    // Plain files at the top level are skipped; only subfolders are treated as
                    // issue folders.
                    if (file.isDirectory())
                    {
                        addCompleteIssuesToMap(file);
                    }
                }
            }
        }
    }

    private void addCompleteIssuesToMap(File issueDirectory)
    {
        FilenameFilter jsonFilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File f, String s)
            {
                return s.endsWith(".json");
            }
        };

        // List all files that are json in this folder
        String[] files = issueDirectory.list(jsonFilter);

        // A folder with no JSON metadata cannot be described, so it is left out of the index.
        if (files == null || files.length == 0)
        {
            return;
        }

        String folderIdentifier = issueDirectory.getName();
        try
        {
            // Only the first JSON file is read; if a folder holds several, which one is used
            // depends on File.list order.
            String metaData = GenericFileUtils.readEncryptedFileFromExternalStorage(issueDirectory.getPath(), files[0]);
            JSONObject jsonIssue = new JSONObject(metaData);
            Issue issue = new Issue();
            issue.fillObjectFromJSON(jsonIssue);

            // For example, folder "123" whose metadata has contentId "123" and that holds a PDF is
            // indexed. The same folder with contentId "124" is skipped even if the PDF is there.
            boolean issueIsComplete = TextUtils.equals(folderIdentifier, issue.contentId) && isDocumentDownloadedForIssue(issue);

            if (issueIsComplete)
            {
                localStorageMap.put(issue.contentId, issue);
            }
        }
        catch (JSONException | IOException e)
        {
            // A folder whose metadata fails to read or parse is logged and skipped, and the scan
            // continues with the next folder.
            e.printStackTrace();
        }
    }
}

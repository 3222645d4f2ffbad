/*
 * Moves a finished issue download into its final place on disk, with one task each for the pdf,
 * the enrichment archive and the reflow archive. Each install method wraps its file work in a
 * TaskDelegate run by Utils.executeTask. executeAsynchronously swaps the "_tmp" download into
 * place, and executeOnCompletion reports to the weakly held callback, skipping the report if the
 * callback is gone. Each archive is unzipped into an "enrichment" or "reflow" folder under the
 * issue's storage path after the old folder is removed.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.URLUtil;

import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Locale;

class IssueSetUpHandler extends ContextWrapper
{
    private WeakReference<IssueSetUpHandlerCallback> issueSetUpHandlerCallbackWeakReference = new WeakReference<>(null);

    public IssueSetUpHandler(Context base)
    {
        super(base);
    }

    void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback)
    {
        this.issueSetUpHandlerCallbackWeakReference = new WeakReference<>(issueSetUpHandlerCallback);
    }

    /**
     * The first existing .pdf is deleted before the rename, so a new download replaces the old
     * file instead of sitting beside it.
     */
    void installPdfOnDevice(final Issue finishedIssue)
    {
        TaskDelegate installPdfTask = new TaskDelegate()
        {
            @Override
            public String executeAsynchronously()
            {
                // get previous pdf file list
                File downloadedFilesDirectory = new File(finishedIssue.getLocalStoragePath());

                // remove previous pdf file
                String[] pdfListNames = downloadedFilesDirectory.list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".pdf");
                    }
                });

                // only the first matching pdf is deleted
                if (pdfListNames != null && pdfListNames.length > 0)
                    GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), pdfListNames[0]);

                // Get final file name
                String fileName = URLUtil.guessFileName(finishedIssue.pdfURL, null, null);

                // The third argument names the temporary file and the second the final one. For
                // example, a guessed name "a.pdf" turns "a.pdf_tmp" into pdfName.
                IssueSetUpHandler.this.renameTmpFile(finishedIssue.getLocalStoragePath(), finishedIssue.pdfName, fileName);

                // Remove the thumbcache as we just updated some content
                String pathToThumbCache = String.format(Locale.US, "%s/thumbCache/", finishedIssue.getLocalStoragePath());
                // Cleared once the new pdf is in place, so the thumbnails are rebuilt from it.
                GenericFileUtils.deleteFolderRecursively(pathToThumbCache);

                return null;
            }

            @Override
            public void executeOnCompletion(String file)
            {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportPdfInstallationComplete();
            }
        };
        Utils.executeTask(this.getBaseContext(), installPdfTask);
    }


    void installEnrichmentOnDevice(final Issue finishedIssue)
    {
        TaskDelegate installEnrichmentTask = new TaskDelegate()
        {
            @Override
            public String executeAsynchronously()
            {
                // Delete old enrichment folder
                String oldEnrichmentFolderPath = String.format(Locale.US, "%s/%s", finishedIssue.getLocalStoragePath(), "enrichment");
                // The old folder is removed first so that no files from the previous enrichment
                // survive the unzip.
                GenericFileUtils.deleteFolderRecursively(oldEnrichmentFolderPath);

                // Get final file name
                File enrichmentFile = IssueSetUpHandler.this.renameTmpFile(finishedIssue.getLocalStoragePath(), finishedIssue.enrichmentFileName, finishedIssue.enrichmentFileName);

                // Unzip enrichment
                GenericFileUtils.unZipRecursive(enrichmentFile, new File(finishedIssue.getLocalStoragePath() + File.separatorChar + "enrichment" + File.separatorChar));

                // Remove original file
                GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.enrichmentFileName);

                // Returns null, so executeOnCompletion receives null.
                return null;
            }

            @Override
            public void executeOnCompletion(String file)
            {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportEnrichmentInstallationComplete();
            }
        };
        Utils.executeTask(this.getBaseContext(), installEnrichmentTask);
    }

    void installReflowOnDevice(final Issue finishedIssue)
    {
        TaskDelegate installReflowTask = new TaskDelegate()
        {
            @Override
            public String executeAsynchronously()
            {
                // Delete old reflow folder
                String oldReflowFolderPath = String.format(Locale.US, "%s/%s", finishedIssue.getLocalStoragePath(), "reflow");
                GenericFileUtils.deleteFolderRecursively(oldReflowFolderPath);

                // Get final file name
                File reflowFile = IssueSetUpHandler.this.renameTmpFile(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName, finishedIssue.reflowFileName);

                // renameTmpFile returns the target path even when the rename failed, so this check
                // skips the unzip when no file is there. The completion callback still fires in
                // that case.
                if (!reflowFile.exists())
                    return null;

                // Unzip reflow
                GenericFileUtils.unZipRecursive(reflowFile, new File(finishedIssue.getLocalStoragePath() + File.separatorChar + "reflow" + File.separatorChar));

                // Remove original file
                GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);

                return null;
            }

            @Override
            public void executeOnCompletion(String file)
            {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportReflowInstallationComplete();
            }
        };
        Utils.executeTask(this.getBaseContext(), installReflowTask);
    }

    private File renameTmpFile(String localStoragePath, String finalName, String tmpName)
    {
        // The temporary file is tmpName plus "_tmp" in the same directory; for example,
        // "reflow.zip" becomes "reflow.zip_tmp".
        File tmpFile = new File(localStoragePath, String.format(Locale.US, "%s_tmp", tmpName));
        File finalFile = new File(localStoragePath, finalName);
        //noinspection ResultOfMethodCallIgnored
        tmpFile.renameTo(finalFile);
        // The rename result is ignored, so callers get the target File whether or not the move
        // happened.
        return finalFile;
    }

    /**
     * Each method reports that one install has finished and is called from its task's
     * executeOnCompletion.
     */
    public interface IssueSetUpHandlerCallback
    {
        void reportPdfInstallationComplete();

        void reportEnrichmentInstallationComplete();

        void reportReflowInstallationComplete();
    }
}

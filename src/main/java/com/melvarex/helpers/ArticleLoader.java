/*
 * Downloads one file through the Volley queue and writes its bytes into a target directory. It
 * reports the saved path, or a failed load, to a weakly held callback. loadFileAtUrl stores the
 * URL and the directory in fields, then queues an InputStreamRequest with this object as both
 * listeners. Volley later calls onResponse or onErrorResponse, and both of those read the fields.
 * So one instance handles one load at a time: a later call replaces the values an earlier response
 * will use.
 */
package com.melvarex.helpers;

import android.webkit.URLUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ArticleLoader implements Response.Listener<byte[]>, Response.ErrorListener {

    public interface ArticleLoaderCallback {
        public void onArticleLoaded(String path);
        public void onArticleLoadFailed();
    }

    private String fileURL;

    private String filePath;

    private InputStreamRequest request;

    /**
     * Starting with an empty reference makes get() return null, so notifications are skipped until
     * a callback is set. The weak reference does not keep the callback object alive.
     */
    private WeakReference<ArticleLoaderCallback> articleLoaderCallbackWeakReference = new WeakReference<ArticleLoaderCallback>(null);

    public void setArticleLoaderCallback(ArticleLoaderCallback articleLoaderCallback) {
        this.articleLoaderCallbackWeakReference = new WeakReference<ArticleLoaderCallback>(articleLoaderCallback);
    }

    public void loadFileAtUrl(String fileUrl, String filePath) {
        this.fileURL = fileUrl;
        this.filePath = filePath;

        request = new InputStreamRequest(fileUrl, this, this);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(request);
    }

    /**
     * Saves the downloaded content in the target directory, under the file name
     * guessed from the file URL.
     *
     * @param data
     * The content of the file to be saved
     */
    @Override
    public void onResponse(byte[] data) {
        // A null body returns without calling either callback method.
        if (data == null)
            return;
        try {
            // The name comes from the URL alone, with no content disposition or MIME type. For
            // example, a URL ending in "/article.html" gives "article.html".
            String fileName = URLUtil.guessFileName(fileURL, null, null);

            File articlesDirectory = new File(filePath);
            // mkdirs also creates missing parent directories, and its result is not checked. A
            // directory that still cannot be written makes FileOutputStream throw. That exception
            // is caught below and printed, and no callback method is called.
            if (!articlesDirectory.exists())
                articlesDirectory.mkdirs();

            try {
                InputStream inputStream = new ByteArrayInputStream(data);

                File articleHtmlFile = new File(filePath, fileName);
                BufferedOutputStream writeFileOutputStream = new BufferedOutputStream(new FileOutputStream(
                        articleHtmlFile));
                // Copies the in-memory bytes to the file in 1024-byte chunks until read returns
                // -1.
                byte[] fileData = new byte[1024];
                int readCount;
                while ((readCount = inputStream.read(fileData)) != -1) {
                    writeFileOutputStream.write(fileData, 0, readCount);
                }
                writeFileOutputStream.flush();
                writeFileOutputStream.close();

                inputStream.close();
                // The callback gets the full path, meaning the target directory joined with the
                // guessed file name.
                if (articleLoaderCallbackWeakReference.get() != null)
                    articleLoaderCallbackWeakReference.get().onArticleLoaded(articleHtmlFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the download error and notifies the callback that the load failed.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + volleyError.getMessage());
        // onArticleLoadFailed is reached only from a Volley error, never from a failure while
        // writing the file.
        if (articleLoaderCallbackWeakReference.get() != null)
            articleLoaderCallbackWeakReference.get().onArticleLoadFailed();
    }
}

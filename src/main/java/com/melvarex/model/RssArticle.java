/*
 * Holds one RSS feed item. Its id is fixed at construction and has no setter.
 */
package com.melvarex.model;

import android.text.TextUtils;

public class RssArticle
{
    private String articleId;

    public String title;
    public String description;
    public String imageLink;
    public String articleLink;
    public String articleFreeLink;
    public String articlePaidLink;
    public long publishedOn;


    public RssArticle(String articleId)
    {
        this.articleId = articleId;
    }

    public String getArticleId()
    {
        return this.articleId;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only when id, title and description all match, so a changed title makes two copies
        // of the same item unequal.
        if (this.getClass() == o.getClass())
        {
            RssArticle parsedObject = (RssArticle) o;
            return (TextUtils.equals(parsedObject.articleId, this.articleId) &&
                    TextUtils.equals(parsedObject.title, this.title) &&
                    TextUtils.equals(parsedObject.description, this.description));
        }
        return false;
    }
}

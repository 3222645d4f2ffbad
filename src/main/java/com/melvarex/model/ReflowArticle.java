/*
 * Describes one reflow article read from a JSON object: its text fields, the page numbers it
 * covers and its images with optional captions. fillObjectFromJSON appends to the two lists, and
 * the getters return those lists themselves.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticle
{
    public class AssociatedImage
    {
        public String imageName;
        public String imageCaption;
    }


    public String id;
    public String date;
    public String title;
    public String subtitle;
    public String auteur;
    public String theme;

    private List<Integer> associatedPagesNumbers;
    private List<AssociatedImage> associatedImagesList;


    public ReflowArticle()
    {
        associatedPagesNumbers = new ArrayList<Integer>();
        associatedImagesList = new ArrayList<AssociatedImage>();
    }

    public List<Integer> getAssociatedPagesNumbers()
    {
        return associatedPagesNumbers;
    }

    public List<AssociatedImage> getAssociatedImages()
    {
        return associatedImagesList;
    }

    public void fillObjectFromJSON(JSONObject jsonObject)
    {
        try
        {
            // Text keys are optional and stay null when absent; "author" is stored in auteur.
            if (jsonObject.has("id"))
            {
                this.id = jsonObject.getString("id");
            }
            
            if (jsonObject.has("date"))
            {
                this.date = jsonObject.getString("date");
            }
            
            if (jsonObject.has("title"))
            {
                this.title = jsonObject.getString("title");
            }

            if (jsonObject.has("subtitle"))
            {
                this.subtitle = jsonObject.getString("subtitle");
            }
            
            if (jsonObject.has("author"))
            {
                this.auteur = jsonObject.getString("author");
            }
            
            if (jsonObject.has("theme"))
            {
                this.theme = jsonObject.getString("theme");
            }
            
            // pages is required. getJSONArray throws when the key is missing or not an array, and
            // the catch below ends the parse there, so the text fields are set but no pages or
            // images are read.
            JSONArray pagesJsonArray = jsonObject.getJSONArray("pages");
            for(int i = 0; i < pagesJsonArray.length(); ++i)
            {
                this.associatedPagesNumbers.add(pagesJsonArray.getInt(i));
            }
            
            // images may be absent or null. An image without a name throws and ends the parse,
            // keeping the images added before it.
            if (jsonObject.has("images") && !jsonObject.isNull("images"))
            {
                JSONArray imagesJsonArray = jsonObject.getJSONArray("images");
                for (int i = 0; i < imagesJsonArray.length(); ++i)
                {
                    JSONObject imageJsonObject = imagesJsonArray.getJSONObject(i);
                    // AssociatedImage is an inner, non-static class, so each instance belongs to
                    // this article.
                    AssociatedImage associatedImage = new AssociatedImage();
                    associatedImage.imageName = imageJsonObject.getString("name");
                    if (imageJsonObject.has("caption"))
                    {
                        associatedImage.imageCaption = imageJsonObject.getString("caption");
                    }
                    this.associatedImagesList.add(associatedImage);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}

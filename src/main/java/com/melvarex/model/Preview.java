/*
 * Tracks how much preview time a content has used, keyed by contentId. Only contentId and
 * spentPreviewDuration go through JSON; initialPreviewDuration comes from the constructor and is
 * not saved.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** This class defines a preview. */
public class Preview implements JSONParcelable
{
    public String contentId;
    public long initialPreviewDuration;
    public long spentPreviewDuration;


    /** Creates a new empty instance of the Preview class. */
    public Preview()
    {
    }

    /** Creates a new instance of the Preview class with its attributes. */
    public Preview(String contentId, long duration)
    {
        this.contentId = contentId;
        this.initialPreviewDuration = duration;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject)
    {
        try
        {
            // Any JSONException is caught here. A missing contentId leaves every field as it was,
            // and a missing spentPreviewDuration keeps the contentId just read.
            this.contentId = jsonObject.getString("contentId");
            this.spentPreviewDuration = jsonObject.getLong("spentPreviewDuration");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("contentId", this.contentId);
            jsonObject.put("spentPreviewDuration", this.spentPreviewDuration);
            return jsonObject;
        }
        catch (JSONException e)
        {
            // Returns null rather than a partial object when writing fails.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Only contentId counts, so two previews of the same content are equal whatever time they
        // record.
        if (this.getClass() == o.getClass())
        {
            Preview parsedObject = (Preview) o;
            return TextUtils.equals(parsedObject.contentId, this.contentId);
        }
        return false;
    }
}

package com.melvarex.viewer.utils;

import android.graphics.Color;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the enrichment/published_v1.json into one DocumentPage per enriched page, stored in
 * the ReaderDataHolder under its page index. JSON keys are the model's field names and enum values
 * their constant names.
 */
public class EnrichmentJSONParser {

    /**
     * Reads the "pages" array of {"pageIndex" (0-based), "enrichmentList"} objects.
     */
    public static void parseJson(JSONObject jsonObject) throws JSONException {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        JSONArray pagesJsonArray = jsonObject.getJSONArray("pages");
        for (int i = 0; i < pagesJsonArray.length(); i++) {
            JSONObject pageJsonObject = pagesJsonArray.getJSONObject(i);
            JSONArray enrichmentsJsonArray = pageJsonObject.getJSONArray("enrichmentList");
            DocumentPage documentPage = new DocumentPage();
            for (int j = 0; j < enrichmentsJsonArray.length(); j++) {
                documentPage.getEnrichmentList().add(parseEnrichment(enrichmentsJsonArray.getJSONObject(j)));
            }
            readerDataHolder.addDocumentPageAtIndex(documentPage, pageJsonObject.getInt("pageIndex"));
        }
    }

    /**
     * id, enrichmentType, placementZone and specificProperties are required; displayType defaults
     * to INLINE, animationEffect to NONE and lifeCycle to a permanent fade in and out.
     */
    private static Enrichment parseEnrichment(JSONObject jsonObject) throws JSONException {
        Enrichment enrichment = new Enrichment();
        enrichment.id = jsonObject.getString("id");
        enrichment.name = jsonObject.optString("name");
        enrichment.enrichmentType = Enrichment.EnrichmentType.valueOf(jsonObject.getString("enrichmentType"));
        enrichment.displayType = Enrichment.DisplayType.valueOf(jsonObject.optString("displayType", "INLINE"));
        enrichment.animationEffect = Enrichment.AnimationEffect.valueOf(jsonObject.optString("animationEffect", "NONE"));

        JSONObject zoneJsonObject = jsonObject.getJSONObject("placementZone");
        PlacementZone placementZone = new PlacementZone();
        placementZone.originXFactor = (float) zoneJsonObject.getDouble("originXFactor");
        placementZone.originYFactor = (float) zoneJsonObject.getDouble("originYFactor");
        placementZone.widthFactor = (float) zoneJsonObject.getDouble("widthFactor");
        placementZone.heightFactor = (float) zoneJsonObject.getDouble("heightFactor");
        placementZone.color = zoneJsonObject.has("color") ? Color.parseColor(zoneJsonObject.getString("color")) : Color.TRANSPARENT;
        enrichment.placementZone = placementZone;

        JSONObject lifeCycleJsonObject = jsonObject.has("lifeCycle") ? jsonObject.getJSONObject("lifeCycle") : new JSONObject();
        EnrichmentLifeCycle lifeCycle = new EnrichmentLifeCycle();
        lifeCycle.permanent = lifeCycleJsonObject.optBoolean("permanent", true);
        lifeCycle.entryAnimationType = EnrichmentLifeCycle.EntryAnimationType.valueOf(lifeCycleJsonObject.optString("entryAnimationType", "FADE_IN"));
        lifeCycle.exitAnimationType = EnrichmentLifeCycle.ExitAnimationType.valueOf(lifeCycleJsonObject.optString("exitAnimationType", "FADE_OUT"));
        enrichment.lifeCycle = lifeCycle;

        JSONObject propertiesJsonObject = jsonObject.getJSONObject("specificProperties");
        switch (enrichment.enrichmentType) {
            case BUTTON:
                enrichment.specificProperties = parseButtonProperties(propertiesJsonObject);
                break;
            case SLIDESHOW:
                enrichment.specificProperties = parseSlideshowProperties(propertiesJsonObject);
                break;
            case VIDEO:
                VideoProperties videoProperties = new VideoProperties();
                videoProperties.source = propertiesJsonObject.getString("source");
                videoProperties.loop = propertiesJsonObject.optBoolean("loop");
                enrichment.specificProperties = videoProperties;
                break;
            case WEB:
                WebProperties webProperties = new WebProperties();
                webProperties.source = propertiesJsonObject.getString("source");
                webProperties.sourceType = WebProperties.SourceType.valueOf(propertiesJsonObject.getString("sourceType"));
                enrichment.specificProperties = webProperties;
                break;
        }
        return enrichment;
    }

    private static ButtonProperties parseButtonProperties(JSONObject jsonObject) throws JSONException {
        ButtonProperties buttonProperties = new ButtonProperties();
        buttonProperties.buttonType = ButtonProperties.ButtonType.valueOf(jsonObject.optString("buttonType", "PUSH"));
        JSONArray actionsJsonArray = jsonObject.getJSONArray("buttonActionsList");
        for (int i = 0; i < actionsJsonArray.length(); i++) {
            JSONObject actionJsonObject = actionsJsonArray.getJSONObject(i);
            ButtonProperties.ButtonAction buttonAction = new ButtonProperties.ButtonAction();
            buttonAction.buttonAction = ButtonProperties.ButtonActionType.valueOf(actionJsonObject.getString("buttonAction"));
            buttonAction.slaveId = actionJsonObject.optString("slaveId", null);
            buttonAction.destinationPageNumber = actionJsonObject.optInt("destinationPageNumber");
            buttonAction.destinationURL = actionJsonObject.optString("destinationURL", null);
            buttonProperties.buttonActionsList.add(buttonAction);
        }
        return buttonProperties;
    }

    private static SlideshowProperties parseSlideshowProperties(JSONObject jsonObject) throws JSONException {
        SlideshowProperties slideshowProperties = new SlideshowProperties();
        slideshowProperties.loop = jsonObject.optBoolean("loop");
        slideshowProperties.slideMarksShown = jsonObject.optBoolean("slideMarksShown");
        slideshowProperties.durationBeforeAutomaticSlide = jsonObject.optInt("durationBeforeAutomaticSlide");
        JSONArray childrenJsonArray = jsonObject.getJSONArray("slideshowChildrenList");
        for (int i = 0; i < childrenJsonArray.length(); i++) {
            JSONObject childJsonObject = childrenJsonArray.getJSONObject(i);
            SlideshowProperties.SlideshowChild slideshowChild = new SlideshowProperties.SlideshowChild();
            slideshowChild.resource = childJsonObject.getString("resource");
            slideshowChild.scaleType = childJsonObject.optString("scaleType", "FIT_CENTER");
            slideshowChild.legend = childJsonObject.optString("legend", null);
            slideshowProperties.slideshowChildrenList.add(slideshowChild);
        }
        return slideshowProperties;
    }
}

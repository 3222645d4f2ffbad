package com.melvarex.model;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event: a name and its text parameters, handed to the analytics services by
 * AnalyticsManager.
 */
public class AnalyticTag {
    private String tagName;
    /**
     * This is a HashMap, so parameter order is not kept.
     */
    private Map<String, String> tagParametersMap = new HashMap<>();

    private AnalyticTag(String tagName) {
        this.tagName = tagName;
    }

    public static AnalyticTag newInstance(String tagName) {
        return new AnalyticTag(tagName);
    }

    /**
     * A parameter added again under the same name replaces the earlier value.
     */
    public void addParameter(String name, String value) {
        tagParametersMap.put(name, value);
    }

    public String getTagName() {
        return tagName;
    }

    public Map<String, String> getTagParametersMap() {
        // This returns the live map: changes made through it change the tag.
        return tagParametersMap;
    }

    public Bundle getTagParametersBundle() {
        // A new Bundle is built on each call, with every value put as a string.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> parameter : tagParametersMap.entrySet()) {
            bundle.putString(parameter.getKey(), parameter.getValue());
        }
        return bundle;
    }
}

package com.melvarex.events;

import com.melvarex.fcad.FCAdObject;

import java.util.Map;

/**
 * Generic bus event providing subscribers with an {@link FCAdObject} and its display parameters
 */
public class DisplayInterstitialEvent {

    private FCAdObject fcAdObject;
    /**
     * Parameters used when displaying the ad object; the map is stored as given, not copied.
     */
    private Map<String, String> fcadParameters;

    public DisplayInterstitialEvent(FCAdObject fcAdObject, Map<String, String> fcadParameters) {
        this.fcAdObject = fcAdObject;
        this.fcadParameters = fcadParameters;
    }

    public FCAdObject getFcAdObject() {
        return fcAdObject;
    }

    public Map<String, String> getFcadParameters() {
        return fcadParameters;
    }
}

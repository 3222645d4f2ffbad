/*
 * Bus event with one flag, fixed at construction, telling whether a price query produced new data.
 */
package com.melvarex.events;

public class QueryPriceResultEvent {

    private boolean areNewDataAvailable;

    public QueryPriceResultEvent(boolean areNewDataAvailable) {
        this.areNewDataAvailable = areNewDataAvailable;
    }

    public boolean areNewDataAvailable() {
        return this.areNewDataAvailable;
    }
}

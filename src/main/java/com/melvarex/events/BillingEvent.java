/*
 * Carries a billing outcome on the event bus: its type is fixed at construction, while the restore
 * counts and error code are filled in afterwards through setters.
 */
package com.melvarex.events;

/**
 * Generic bus event notifying subscribers of billing state or result
 */
public class BillingEvent {

    public enum Type {
        RESTORE_SUCCESS,
        RESTORE_FAILED,
        VERIFICATION_STARTED,
        PURCHASE_FAILED
    }

    private Type eventType;
    /**
     * Both counts stay 0 unless setRestoreData is called, so an event built without it reports
     * zero restored items.
     */
    private int restoredInAppCount;
    private int restoredSubsCount;
    private int errorCode;

    public BillingEvent(Type eventType) {
        this.eventType = eventType;
    }

    public Type getEventType() {
        return this.eventType;
    }

    public void setRestoreData(int inApps, int subscribed) {
        this.restoredInAppCount = inApps;
        this.restoredSubsCount = subscribed;
    }

    public int getRestoredInAppCount() {
        return this.restoredInAppCount;
    }

    public int getRestoredSubsCount() {
        return this.restoredSubsCount;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

}

package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that the user's rights changed, so owned content must be shown again
 */
public class UnlockContentEvent {
}

package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that catalogue data (overview or issues) was loaded
 */
public class DataLoadedEvent {
}

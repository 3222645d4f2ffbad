package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that the content ids of the rubrics were loaded
 */
public class ContentIdListLoadedEvent {
}

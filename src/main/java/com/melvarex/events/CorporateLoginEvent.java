package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that the corporate account sign-in state changed
 */
public class CorporateLoginEvent {
}

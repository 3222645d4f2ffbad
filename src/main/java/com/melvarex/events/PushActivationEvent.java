package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that push notifications were switched on or off
 */
public class PushActivationEvent {
}

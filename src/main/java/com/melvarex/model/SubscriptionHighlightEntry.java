package com.melvarex.model;

/**
 * A module promoting the store subscriptions, illustrated with covers of loaded issues
 */
public class SubscriptionHighlightEntry extends OverviewEntry {
}

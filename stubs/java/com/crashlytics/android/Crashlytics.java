/*
 * Stand-in for the Crashlytics kit, which this host lacks: a kit handed to Fabric.with, which
 * reports no crashes here.
 */
package com.crashlytics.android;

/**
 * Crash reporting kit.
 */
public class Crashlytics {
}

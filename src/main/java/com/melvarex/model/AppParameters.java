/*
 * Holds application-wide settings as public static fields with no initialisers, so the class
 * itself sets no value. Every boolean reads false, every int or long 0, and every String, List or
 * other object reference null until some other code assigns it. The fields form one shared,
 * mutable store that is read and written directly, with no accessors or synchronisation.
 * Assignments therefore need to happen before the first read that expects a real value.
 */
package com.melvarex.model;

import java.util.List;

public class AppParameters {
    /**
     * A flag that nobody has set reads false, the same as one set to false, so the two cases
     * cannot be told apart here.
     */
    public static boolean DOWNLOAD_ON_WIFI_ONLY;
    public static SearchMode SEARCH_MODE;
    public static boolean IS_FREE_DEVICE;
    public static String SHARE_APP_URL;
    public static String SUPPORT_SERVICE_EMAIL;
    public static String IMG_FILES_PATH;
    public static String CACHE_FILES_PATH;
    public static String CHECK_CONTENT_UPDATE_URL;
    public static String RSS_FILES_PATH;
    public static String ISSUE_FILES_PATH;
    public static String PREVIEW_IMAGES_BASE_URL;
    public static String APP_ID;
    public static String FETCH_CONTENT_URL;
    public static PreviewMode PREVIEW_MODE;
    /**
     * Holds null, not an empty list, until assigned; iterating it before then throws a
     * NullPointerException.
     */
    public static List<Integer> DEFAULT_PREVIEW_PAGES;
    /**
     * Seconds, by its name; reads 0 until assigned.
     */
    public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;
    public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;
    public static boolean IS_APPLICATION_A_CORPORATE;
    public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY;
    public static boolean IS_SIGNATURE_VISIBLE;
    public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY;
    public static String BASE_64_ENCODED_PUBLIC_KEY;
    public static String GOOGLE_BILLING_URL;
    public static String LOGIN_TO_EDITOR_URL;
    public static String GOOGLE_PURCHASE_RESTORE_URL;
    public static boolean IS_MOZZO_READER_DEVICE;
    public static String MOZZO_STORE_URL;
    public static String SUBSCRIPTION_USAGE_INFO;
    public static boolean SAS_HIDDEN_FOR_SUBSCRIBERS;
    public static String FCAD_SERVER_URL;
    public static String FCAD_INTERSTITIAL_ID;
    public static String ONE_NEXT_ID;
    /**
     * SAS_SITE_ID is an int while SAS_INTERSTITIAL_FORMAT_ID below is a long, so a long value
     * assigned here needs an explicit narrowing cast.
     */
    public static int SAS_SITE_ID;
    public static String SAS_BASE_URL;
    public static long SAS_INTERSTITIAL_FORMAT_ID;
    public static int SAS_INTERSTITIAL_PAGE_COUNT;
    public static String SAS_INTERSTITIAL_PAGE_ID;
    public static String PASSWORD_CHANGE_URL;
    public static String REGISTER_TO_PUSH_URL;
    public static String MONITORING_URL;
    /**
     * Refresh period in seconds, by its name; it stays 0 until set.
     */
    public static int REFRESH_DATA_FREQ_IN_SECONDS;
    public static boolean EDITOR_SUBSCRIPTION_ENABLED;
    public static String LOGIN_TO_CORPORATE_URL;
    public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;
    public static String FETCH_CONTENT_IDS_LIST_URL;
    public static boolean PUSH_DISABLED;
    public static String NOTIFY_SPARE_ACTIVATION_URL;
    /**
     * Like DEFAULT_PREVIEW_PAGES, this list is null until assigned.
     */
    public static List<String> SPARE_APPLIANCE_CODES;
    public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;
    public static String ABOUT_VIEW_LOGO_URL;
    public static String ABOUT_VIEW_SIGNATURE_URL;
    public static String ABOUT_VIEW_DESCRIPTION;
    public static String SPLASHSCREEN_LOGO_URL;
    public static String SPLASHSCREEN_BACKGROUND_URL;
    public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;
    public static String CONTENT_SEARCH_ENGINE_URL;
    public static String STORE_SUBSCRIPTION_HEADER_URL;
    public static String EDITOR_SUBSCRIPTION_URL;
    public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
    public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
    public static String CORPORATE_WEB_LOGIN_URL;
    public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;
    public static String CORPORATE_SIGN_IN_PAGE_TITLE;
    public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
    public static boolean IGNORE_REGISTERED_PURCHASES;
    public static boolean IS_APPLICATION_FREE;
}

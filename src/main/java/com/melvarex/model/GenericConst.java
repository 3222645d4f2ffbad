/*
 * Central holder of compile-time constants shared across the app: the server endpoint, key names
 * for JSON payloads and stored preferences, fragment tags, intent extras and action strings, plus
 * a few numeric values for layout and billing. Every field is static final and initialised with a
 * constant expression, including the concatenated endpoint, so javac copies these values into each
 * class that reads them. Changing a value therefore takes effect only once every class that uses
 * it is recompiled. Nothing here holds mutable state or needs any particular initialisation order.
 */
package com.melvarex.model;

public class GenericConst {

    private static final String preprod = "https://preprod-kiosk.example/api53/";

    private static final String prod = "https://kiosk.example/api53/";

    /**
     * Chooses which of the two base addresses every endpoint is built on. Pointing it at preprod
     * instead of prod moves FETCH_APPLICATION_DATA_URL as well, because that value is derived from
     * this one.
     */
    private static final String SERVER_NAME = prod;

    /**
     * Both base strings end with a slash, so the path segment is appended with no separator: the
     * result is the production base followed directly by fetchApplicationData.
     */
    public static final String FETCH_APPLICATION_DATA_URL = SERVER_NAME + "fetchApplicationData";

    /**
     * Held as a fully qualified class name string rather than a class literal, so this file takes
     * no compile-time dependency on that class.
     */
    public static final String ACPM_TAGGER_CLASS_NAME ="fr.acpm.mesure.library.android.Tagger";
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final double ISO_A4_RATIO = 1.3556701;
    /**
     * The golden ratio, (1 + √5) / 2, to ten decimal places.
     */
    public static final double GOLDEN_RATIO = 1.6180339887;

    public static final int ISSUES_COUNT_ON_RUBRIC_PREVIEW = 12;

    public static final String ISSUES = "issues";
    public static final String CONTENTS_TS = "contentTs";
    public static final String CONTENT_ID = "contentId";
    public static final String CONTENT_IDS = "contentIds";
    public static final String ARTICLE_ID = "articleId";
    public static final String KEYWORDS = "keywords";
    /**
     * Plain literal, so it does not follow any build setting and must be changed by hand.
     */
    public static final String SOFTWARE_VERSION_NUMBER ="5.3.2";
    public static final String ID_FOR_PUBLISHER = "ID_FOR_PUBLISHER";


    //PREFS KEYS

    public static final String SYSTEM_PREFS = "system_prefs";
    public static final String WIFI_ONLY = "wifi_only";
    public static final String KIOSK_USER_TOKEN = "kioskUserToken";
    public static final String PRODUCT_ID = "productId";
    public static final String PERIODICITY = "periodicity";
    /**
     * Periodicity codes pair a unit letter with a count: d7 is seven days, m1, m3 and m6 are one,
     * three and six months, and y1 is one year.
     */
    public static final String PERIODICITY_ONE_WEEK= "d7";
    public static final String PERIODICITY_SIX_MONTHS= "m6";
    public static final String PERIODICITY_THREE_MONTHS= "m3";
    public static final String PERIODICITY_ONE_MONTH= "m1";
    public static final String PERIODICITY_ONE_YEAR = "y1";

    public static final String VERSION_CODE_PREF_NAME = "version_code";
    public static final String ISSUE_READ_COUNT_PREF_NAME = "issue_read_count";
    public static final String LAST_ISSUE_READ_TIMESTAMP_PREF_NAME = "last_issue_read_timestamp";
    public static final String USER_FEEDBACK_SENT_PREF_NAME = "user_feedback_sent";
    public static final String SPLASH_SCREEN_BACKGROUND_URL_PREF_NAME = "splash_bk_url";
    public static final String SPLASH_SCREEN_LOGO_URL_PREF_NAME = "splash_logo_url";
    public static final String SPLASH_SCREEN_SIGNATURE_LOGO_URL_PREF_NAME = "splash_signature_logo_url";

    //BILLING

    public static final int BILLING_ERROR_DEFAULT = 1;
    /**
     * Plain int codes, so a comparison against them only matches the exact number.
     */
    public static final int BILLING_ERROR_ALREADY_OWNED = 7;
    public static final int BILLING_NETWORK_ERROR = 11;
    public static final String IN_APP_HISTORY = "inAppsHistory";
    public static final String SUBS_HISTORY = "subsHistory";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String IN_APP_PRODUCTS = "products";
    public static final String PRODUCT_TYPE = "productType";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String CURRENT_TS = "currentTs";
    public static final String AUTO_RENEWING = "autoRenewing";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String ORDER_ID = "orderId";
    /**
     * The two purchase types use distinct ints, 1 and 2, so a single int field can tell an in-app
     * product from a subscription.
     */
    public static final int PURCHASE_TYPE_IN_APP = 1;
    public static final int PURCHASE_TYPE_SUBSCRIPTION = 2;
    //BILLING

    public static final String ANDROID = "ANDROID";

    //SOCIAL
    public static final String CORPORATE_PROFILE = "profile";
    public static final String PROFILES = "profiles";
    public static final String UUID = "uuId";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String TOKEN = "token";
    public static final String FILE_URL = "fileUrl";
    public static final String OS = "os";
    public static final String SCREEN_RESOLUTION = "screenResolution";
    public static final String LOCALE = "locale";

    /**
     * SimpleDateFormat pattern of a four-digit year, two-digit month and two-digit day joined by
     * hyphens; the capital MM means month, whereas lowercase mm would mean minutes.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    //XMLFILES

    public static final String XML_FILES = "xmlFiles";
    public static final String TITLE = "title";
    public static final String VISIBLE = "visible";

    public static final String VERSION = "version";

    public static final String ITEM_ID = "itemId";

    public static final String APP_ID_PARAM = "appId";
    public static final String REGISTRATION_ID_PARAM = "regId";

    /**
     * All fragment tags below are distinct strings, so looking a fragment up by one tag cannot
     * return a fragment added under another.
     */
    public static final String FULLSCREEN_FRAGMENT_TITLE = "fullscreen_fragment";
    public static final String SEARCH_DETAIL_FRAGMENT_TAG = "search_detail_fragment";
    public static final String BUY_POPUP_FRAGMENT_TAG = "buy_popup_fragment";
    public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";
    public static final String STORE_SUBSCRIPTION_FRAGMENT_TAG = "store_subscription_fragment";
    public static final String CORPORATE_CONNECTION_FRAGMENT_TAG = "corporate_connection_fragment";
    public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";
    public static final String USER_MESSAGE_FRAGMENT_TAG = "user_message_fragment";
    public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
    public static final String TERMS_FRAGMENT_TAG = "terms_fragment";
    public static final String WORK_FRAGMENT_TAG = "work_fragment";
    public static final String WEB_FRAGMENT_TAG = "web_fragment";
    public static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";
    public static final String SUPPORT_FRAGMENT_TAG = "support_fragment";
    public static final String BOOKMARKS_FRAGMENT_TAG = "bookmarks_fragment";
    public static final String EXTRACTS_FRAGMENT_TAG = "extracts_fragment";
    public static final String INTERSTITIAL_FRAGMENT_TAG = "interstitial_fragment";

    public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
    public static final String CURRENT_PAGE = "CURRENT_PAGE";
    public static final String PLAY_MODE = "PLAY_MODE";
    public static final String READING_DIRECTION = "READING_DIRECTION";
    public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";
    public static final String ISSUE_DIR = "ISSUE_DIR";
    public static final String HAS_REFLOW = "HAS_REFLOW";
    public static final String REFLOW_TYPE = "REFLOW_TYPE";
    public static final String REFLOW_GALLEY_URL = "http://reflow.launchgallery.example";
    public static final String PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";
    public static final String CONTENT_DATE = "CONTENT_DATE";
    public static final String ISSUE_PRICE = "ISSUE_PRICE";
    public static final String PREVIEW_PERIOD = "PREVIEW_PERIOD";
    public static final String ENRICHMENT_FOLDER = "enrichment";
    public static final String REFLOW_FOLDER = "reflow";

    /**
     * Scheme-style prefix that sets action links apart from ordinary addresses; the parameter
     * names below hold the identifier, URL, HTML and shared or store URLs that go with an action.
     */
    public static final String ACTION_PREFIX = "mozzo://";
    public static final String ACTION_MAIL_TO = "to";

    public static final String ACTION_PARAM_IDENTIFIER = "action_identifier";
    public static final String ACTION_PARAM_URL = "action_url";
    public static final String ACTION_PARAM_HTML_DATA = "html_data";
    public static final String ACTION_PARAM_SHARED_URL = "action_shared_url";
    public static final String ACTION_PARAM_STORE_URL = "action_store_url";

    public static final String ACTION_MCI_SEARCH = "mciSearch";
    public static final String ACTION_RVF_SEARCH = "rvfSearch";

    /**
     * The T is in single quotes so the formatter treats it as a literal character between date and
     * time rather than as a pattern letter.
     */
    public static final String RSS_DATE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss+SS:SS";
    /**
     * EEE is the abbreviated day name, kk is the hour from 1 to 24, and Z is a numeric zone
     * offset; parsing day and month names depends on the locale given to the formatter.
     */
    public static final String RSS_DATE_FORMAT_2 = "EEE, dd MMM yyyy kk:mm:ss Z";

    public static final String EXTRACTS_LIST = "extracts_list";
    public static final String EXTRACT_POSITION = "extract_position";
    public static final String SEARCH_KEYWORDS = "search_keywords";
    public static final String SEARCH_ID = "searchId";
    public static final String SEARCH_MODE = "searchMode";
    public static final String OFFSET = "offset";
    /**
     * AND and OR are the two search mode values defined here, kept next to the SEARCH_MODE key
     * that names them.
     */
    public static final String SEARCH_MODE_AND = "AND";
    public static final String SEARCH_MODE_OR = "OR";
    public static final String SEARCH_RESULT_PAGES_LIST = "search_result_pages_list";
    /**
     * The reader keys use upper-case values, matching the other reader extras such as
     * DOCUMENT_NAME and CURRENT_PAGE rather than the camel-case JSON keys.
     */
    public static final String READER_SEARCH_ACTIVATED = "SEARCH_ACTIVATED";
    public static final String READER_SEARCH_ENABLED = "SEARCH_ENABLED";
    public static final String READER_SEARCH_KEYWORD = "SEARCH_KEYWORD";
    public static final String READER_SEARCH_RESULT_FOUND_AT_PAGE = "SEARCH_RESULT_FOUND_AT_PAGE";
    public static final String START_PAGE = "START_PAGE";
    public static final String MENU_STATE = "MENU_STATE";

    //NOTIFICATION SETTINGS

    public static final String ACTIVATE_PUSH = "activate_push";

    //RECEIVE PUSH NOTIFICATION
    public static final String MESSAGE = "message";
    /**
     * MESSAGE and EXTRA_MESSAGE hold the same string, so reading under either name returns the
     * same entry.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String READER_MODE = "readerMode";
    public static final String DEBUG_ENVIRONMENT = "DEBUG";

    //RUBRIC INFO

    public static final String CONTEXT = "context";
    /**
     * Singular and plural keys are separate strings (rubricId and rubricIds), so code handling one
     * id and code handling a list read different fields.
     */
    public static final String RUBRIC_ID = "rubricId";
    public static final String RUBRIC_IDS = "rubricIds";
    public static final String RUBRICS = "rubrics";
    public static final String COMPILATION_TYPE = "compilationType";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RANDOM = "random";

    //RUBRIC INFO

    //ACTION RECEIVER

    public static final String ACTION_READ = "com.pelrilin.kabibi.action.READ";

    //DOWNLOAD SERVICE

    public static final String ACTION_START_DOWNLOAD = "com.pelrilin.kabibi.action.START_DOWNLOAD";
    /**
     * The start, stop, resume and cancel download actions differ only in their last segment, so
     * anything that matches on them must compare the whole string.
     */
    public static final String ACTION_STOP_DOWNLOAD = "com.pelrilin.kabibi.action.STOP_DOWNLOAD";
    public static final String ACTION_RESUME_DOWNLOAD = "com.pelrilin.kabibi.action.RESUME_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.pelrilin.kabibi.action.CANCEL_DOWNLOAD";

    //DOWNLOAD SERVICE

}

/*
 * Sends one form-encoded POST through the shared Volley queue and reports the outcome to a weakly
 * held callback, with optional caching on the device and optional throttling. A builder fills the
 * fields. callWebservice first replays the encrypted cached copy of the last good response if one
 * exists, then either stops because the minimum delay has not passed or queues the request. Just
 * before sending, getParams stamps the parameter map with device fields and a random, time and
 * token triple. A successful response refreshes a per-service timestamp in the system_prefs
 * preferences, goes to the callback unless it matches the cached copy, and is saved again; service
 * errors, parse failures and transport errors each take their own path.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.model.AppParameters;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceProxy extends ContextWrapper {

  /**
   * When true, callWebservice skips the network while minimumDelayBetweenCallsElapsed returns
   * false; any cached data has already been handed over by then.
   */
  private boolean minimumDelayBetweenCallsApplied;
  /**
   * Turns on both the cache read before the call and the cache write after each new, distinct
   * response.
   */
  private boolean responseSavedInInternalStorage;
  private String urlString;
  /**
   * Set only by the asynchronous read in getDataLocally, and only with non-empty content; it stays
   * null until that read delivers.
   */
  private String localResponse;
  /**
   * The same map object the builder received, or a new empty one; getParams adds entries to it on
   * each send, so a caller's map is modified too.
   */
  private Map<String, String> parameters;
  /**
   * Held weakly so the proxy does not keep the caller alive; each callback site checks get() for
   * null and drops the result once the callback has been collected.
   */
  private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
  private int taskCode;
  private SharedPreferences systemPrefs;
  public static final int SYSTEM_ERROR = -1;
  public static final int NETWORK_ERROR = -11;
  public static final int DEFAULT_ERROR_CODE = 99;
  /**
   * Key of the form <service file name>_last_call, so every proxy with the same URL and the same
   * kioskUserToken presence shares one timestamp.
   */
  private String lastCallTimePrefName;

  private WebserviceProxy(WebserviceProxyBuilder builder) {
    super(builder.context);
    this.urlString = builder.urlString;
    this.minimumDelayBetweenCallsApplied = builder.minimumDelayBetweenCallsApplied;
    this.responseSavedInInternalStorage = builder.responseSavedToInternalStorage;
    // A null map is replaced so that getParams and getServiceFileName can iterate and write
    // without null checks.
    if (builder.parameters == null) {
      this.parameters = new HashMap<String, String>();
    } else {
      this.parameters = builder.parameters;
    }
    this.webserviceProxyCallbackWeakReference = builder.webserviceProxyCallbackWeakReference;
    this.taskCode = builder.taskCode;
    systemPrefs = getApplicationContext().getSharedPreferences("system_prefs", MODE_PRIVATE);
    // Must come after urlString and parameters are assigned, because getServiceFileName reads
    // both.
    lastCallTimePrefName = String.format("%s_last_call", getServiceFileName());
  }

  public void callWebservice() {
    // The cache is replayed only after a successful call has stored a nonzero timestamp; the read
    // runs asynchronously and does not hold back the request below.
    if (getLastCallTimestamp() > 0 && responseSavedInInternalStorage) {
      getDataLocally();
    }

    // A throttled call ends here, with no callback other than the cached replay above.
    if (minimumDelayBetweenCallsApplied && !minimumDelayBetweenCallsElapsed()) {
      return;
    }

    // Each call builds a new request; the anonymous listeners read this instance's fields when the
    // reply arrives.
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
      urlString,
      new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          Log.d("LOG_VOLLEY " + urlString, response);

          try {
            JSONObject jsonObject = new JSONObject(response);

            // A missing or non-object data field becomes an empty object, so callbacks never
            // receive null.
            JSONObject dataJsonObject = getDataJsonObject(jsonObject);

            if (jsonObject.optInt("status", 0) == 1) { //check service error
              if (webserviceProxyCallbackWeakReference.get() != null) {
                webserviceProxyCallbackWeakReference.get().onServiceError(taskCode, dataJsonObject);
              }
              //only negative error codes are sent to monitoring
              if (dataJsonObject.optInt("errorCode", DEFAULT_ERROR_CODE) < 0) {
                sendMonitoringMessage(response);
              }
              return;
            }

            // The timestamp is in elapsedRealtime milliseconds and is stored only when status is
            // not 1. It is written before the duplicate check, so an unchanged response still
            // restarts the throttle window.
            SharedPreferences.Editor editor = systemPrefs.edit();
            editor.putLong(lastCallTimePrefName, SystemClock.elapsedRealtime());
            editor.apply();

            //do not do anything if the response has been already parsed (except if no local data)
            if (responseSavedInInternalStorage && TextUtils.equals(Utils.sha1(localResponse), Utils.sha1(response))) {
              return;
            }

            // fromNetwork is true here; getDataLocally passes false for the cached copy.
            if (webserviceProxyCallbackWeakReference.get() != null) {
              webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, true, dataJsonObject);
            }

            if (responseSavedInInternalStorage) {
              // The raw response is cached, not just its data object, so getDataLocally parses it
              // the same way and later replies can be compared against it by hash.
              GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), getServiceFileName(), response, null);
            }

          } catch (JSONException e) {
            e.printStackTrace();

            // A parse failure gives the caller no callback at all. It is reported to monitoring
            // only while a callback is still registered, and never for a call to the monitoring
            // URL.
            if (webserviceProxyCallbackWeakReference.get() != null
              && !TextUtils.equals(urlString, AppParameters.MONITORING_URL)) {
              //send JSON parsing error to monitoring
              sendMonitoringMessage(response);
            }
          }
        }

        private void sendMonitoringMessage(String response) {
          // The message layout is url => raw response => parameter map, and the map already holds
          // the token fields added by getParams.
          String parsingError = String.format("%s => %s => %s", urlString, response, parameters.toString());
          MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.DATA_PARSING_ERROR, parsingError);
        }
      },
      new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          int answerCode;

          // Example: a timeout maps to NETWORK_ERROR (-11), an HTTP 500 reply maps to SYSTEM_ERROR
          // (-1), and any other status, such as 404, maps to DEFAULT_ERROR_CODE (99).
          if (error instanceof TimeoutError || error instanceof NetworkError) {
            answerCode = NETWORK_ERROR;
          } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
            answerCode = SYSTEM_ERROR;
          } else {
            answerCode = DEFAULT_ERROR_CODE;
          }

          if (webserviceProxyCallbackWeakReference.get() != null) {
            webserviceProxyCallbackWeakReference.get().onNetworkError(taskCode, answerCode);
          }
        }
      }) {

      @Override
      protected Map<String, String> getParams() {
        // Volley calls this when it builds the body, so random, currentTs and token are made at
        // send time; a second call regenerates them in the same map.
        addStandardPropertiesToMap(getBaseContext(), parameters);

        addTokenRelatedParams();

        Log.e("parameters", parameters.toString());

        return parameters;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
      }

      @Override
      public String getBodyContentType() {
        return "application/json; charset=utf-8";
      }
    };

    // Default Volley timeout and a negative retry count; the tag is the URL so that cancelWebserviceCall
    // cancels every queued call to that URL, including calls made by other instances.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 0.0F));
    stringRequest.setTag(urlString);
    GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(stringRequest);
  }

  public void cancelWebserviceCall() {
    // A cancelled request calls neither listener, so callers waiting on this proxy get no callback
    // after cancellation.
    GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().cancelAll(urlString);
  }

  private String getServiceFileName() {
    // The name comes from the URL alone, and parameter values do not change it, so calls to one
    // URL with different values share one cache file and one timestamp.
    String fileName = URLUtil.guessFileName(urlString, null, null);
    // This works like a key lookup: only the presence of kioskUserToken matters, and a name X
    // becomes corporate_X.
    for (String key : parameters.keySet()) {
      //corporate service has to be handled in a specific manner to avoid overwriting the user's cached data
      if (TextUtils.equals(key, "kioskUserToken")) {
        fileName = String.format("%s_%s", "corporate", fileName);
        break;
      }
    }
    return fileName;
  }

  private JSONObject getDataJsonObject(JSONObject jsonObject) {
    JSONObject dataJsonObject = jsonObject.optJSONObject("data");

    Log.e("parsed URL", urlString);

    if (dataJsonObject == null) {
      dataJsonObject = new JSONObject();
    }

    return dataJsonObject;
  }

  /**
   * Reached only from callWebservice, when caching is on and a timestamp exists.
   */
  private void getDataLocally() {
    GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), getServiceFileName(), new ReadFileCallback() {
      @Override
      public void onReturnData(String fileContent) {
        // An empty result leaves localResponse unchanged and delivers nothing.
        if (Utils.isEmptyString(fileContent)) {
          return;
        }

        localResponse = fileContent;

        Log.e("localResponse", localResponse);

        if (webserviceProxyCallbackWeakReference.get() != null) {
          // A cached file that no longer parses is skipped, with no callback and no monitoring
          // message.
          try {
            JSONObject localResponseObject = new JSONObject(localResponse);
            webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, false, getDataJsonObject(localResponseObject));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  private long getLastCallTimestamp() {
    // 0 means no successful call has been recorded; callWebservice uses it to skip the cache read.
    return systemPrefs.getLong(lastCallTimePrefName, 0);
  }

  /**
   * Whole seconds since the last recorded success must strictly exceed
   * REFRESH_DATA_FREQ_IN_SECONDS. Example: with a limit of 300, a gap of 300.9 s truncates to 300
   * and still blocks the call. After a reboot, elapsedRealtime restarts from zero and a stored
   * value can exceed now; that case counts as elapsed.
   */
  private boolean minimumDelayBetweenCallsElapsed() {
    // With no stored value the gap is the whole time since boot, so on a device booted fewer than
    // REFRESH_DATA_FREQ_IN_SECONDS ago a throttled first call is still blocked.
    long now = SystemClock.elapsedRealtime();
    long lastCallTimestamp = getLastCallTimestamp();
    return now < lastCallTimestamp
      || TimeUnit.MILLISECONDS.toSeconds(now - lastCallTimestamp) > AppParameters.REFRESH_DATA_FREQ_IN_SECONDS;
  }

  /**
   * Public and static so other callers can put the same device fields in their own maps; each put
   * overwrites any earlier value for that key.
   */
  public static void addStandardPropertiesToMap(Context context, Map<String, String> parameters) {
    parameters.put("appId", AppParameters.APP_ID);
    parameters.put("locale", Locale.getDefault().getLanguage());
    parameters.put("os", "ANDROID");
    // T or S comes from a boolean resource, which can differ by resource qualifier.
    parameters.put("deviceType", context.getResources().getBoolean(R.bool.deviceIsATablet) ? "T" : "S");
    // Locale.US keeps the digits ASCII whatever the device language.
    parameters.put("screenResolution", String.format(Locale.US, "%d", context.getResources().getDisplayMetrics().densityDpi));
    parameters.put("uuId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    parameters.put("version", "5.3.2");
    parameters.put("readerMode", String.valueOf(AppParameters.IS_MOZZO_READER_DEVICE ? 1 : 0));
  }

  /**
   * Fills three fields that are used together. random lies in 100000..1000099999, because
   * nextInt(1000000000) returns 0..999999999 and 100000 is added. currentTs is wall-clock
   * milliseconds. token is the SHA-1 of the native result for the URL, timestamp, app id and
   * random.
   */
  private void addTokenRelatedParams() {
    Random rand = new Random();
    String random = Integer.toString(rand.nextInt(1000000000) + 100000);
    parameters.put("random", random);

    String ts = Long.toString(System.currentTimeMillis());
    parameters.put("currentTs", ts);

    String token = Utils.sha1(getWebServiceToken(urlString, ts, AppParameters.APP_ID, random));
    parameters.put("token", token);
  }

  /**
   * Implemented in native code; calling it before its library is loaded throws
   * UnsatisfiedLinkError.
   */
  private static native String getWebServiceToken(String urlString, String ts, String appID, String random);


  /**
   * Collects options for one proxy: only the context and URL are required, and the rest default to
   * off, no parameters, no callback and taskCode -1.
   */
  public static class WebserviceProxyBuilder {

    private boolean responseSavedToInternalStorage;
    private Map<String, String> parameters;
    private Context context;
    private String urlString;
    private boolean minimumDelayBetweenCallsApplied;
    private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
    private int taskCode = -1;


    public WebserviceProxyBuilder(Context context, String urlString) {
      // Only the application context is kept, so an Activity passed here is not retained.
      this.context = context.getApplicationContext();
      this.urlString = urlString;
      // An empty weak reference, rather than null, lets the proxy call get() without a null check
      // on the reference; with no responseCallback every result is dropped.
      this.webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxyCallback>(null);
    }

    public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
      // The map is stored as is, and the proxy later writes into it.
      this.parameters = parameters;
      return this;
    }

    public WebserviceProxyBuilder saveToInternalStorage() {
      this.responseSavedToInternalStorage = true;
      return this;
    }

    /**
     * @param minimumDelayBetweenCallsApplied true for applying minimum delay between calls
     */
    public WebserviceProxyBuilder applyDelayBetweenCalls(boolean minimumDelayBetweenCallsApplied) {
      this.minimumDelayBetweenCallsApplied = minimumDelayBetweenCallsApplied;
      return this;
    }

    public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
      // Only a weak reference is kept, so the caller must hold the callback strongly, for example
      // in a field, or results may be dropped.
      this.webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxyCallback>(webserviceProxyCallback);
      return this;
    }

    public WebserviceProxyBuilder withTaskCode(int taskCode) {
      this.taskCode = taskCode;
      return this;
    }

    public WebserviceProxy build() {
      // Each build creates an independent proxy, and callWebservice can be called on it more than
      // once.
      return new WebserviceProxy(this);
    }
  }

  /**
   * taskCode is echoed back in each method so that one callback can tell several calls apart.
   */
  public interface WebserviceProxyCallback {

    /**
     * fromNetwork is false for the cached copy and true for a fresh response.
     */
    void onJSONObjectReturned(int taskCode, boolean fromNetwork, JSONObject jsonObjectReturned);

    /**
     * answerCode is NETWORK_ERROR, SYSTEM_ERROR or DEFAULT_ERROR_CODE.
     */
    void onNetworkError(int taskCode, int answerCode);

    /**
     * Receives the data object of a status-1 response, possibly empty.
     */
    void onServiceError(int taskCode, JSONObject jsonObjectError);

  }
}

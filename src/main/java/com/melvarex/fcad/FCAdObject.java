/*
 * Requests an ad's JSON from the server, stores it in the FCAdData shared by ad id, then starts
 * FCAdUpdate to fetch the images and reports each stage to listeners. Control goes from
 * launchFCAdRequest through PostTask to onRequestSuccess or onRequestError, then startCampaign,
 * then OnUpdateEnd. The static package name set here is used by the download paths, so an object
 * must be constructed before any update runs.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import com.melvarex.utils.PostTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FCAdObject implements PostTask.PostResponseCallback, FCAdUpdate.OnUpdateListener {


	private Context context;
	private String adId,server_url;
	private FCAdType type;
	private boolean isReadyToDisplay;
	private FCAdData data;

	private FCAdObjectListener mAdObjectListener;
	private FCDeliverContentListener deliverContentlistener;

	/**
	 * Shared by all instances, so each constructor overwrites it with the same application
	 * package.
	 */
	public static String appPackage = "";



	public enum FCAdType {
		BANNER, INTERSTITIAL
	};

	public FCAdObject(Context context, String adId, String server_url, FCAdType type) {

		this.context = context;
		this.adId = adId;
		this.server_url = server_url;
		this.type = type;
		this.isReadyToDisplay = false;


		// Objects built with the same adId share one data object and its parsed entry.
		this.data = FCAdData.getInstance(adId);

		appPackage = context.getApplicationContext().getPackageName();

	}

	public void setFCAdObjectListener(FCAdObjectListener listener) {
		mAdObjectListener = listener;
	}
	
	public void setFCDeliverContentListener(FCDeliverContentListener dcListener) {
		deliverContentlistener = dcListener;
	}
	
	/**
	 * Adds "fcadId" to the caller's map, so the map must be mutable; the request code is always 0.
	 */
	public void launchFCAdRequest(Map<String, String> paramaters_map) {


		paramaters_map.put("fcadId", adId);
		PostTask postTask =  new PostTask(context, paramaters_map, 0);
		postTask.setResponseCallback(this);

		// The thread pool lets requests for several ads run at the same time.
		postTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[]{this.server_url});
	}


	@Override
	public void onRequestSuccess(int requestCode, String response) {

		// Parsing comes first so the entry, the map and the update below all see this response.
		data.setJSON(response);

		String adJSON = response;

		// no entry yet when the response could not be parsed
		Map<String, String> mapParams = data.getCurrentEntrie() != null
				? data.getCurrentEntrie().convertToMap() : null;

		// Passes itself, so the update's end arrives in OnUpdateEnd here.
		startCampaign(this);

		if(mAdObjectListener != null) {
			// The flag only says the body was non-empty: a malformed, non-empty body reports true,
			// with null parameters if no entry was ever parsed.
			mAdObjectListener.onFCADJSONReceived(!adJSON.isEmpty(),
					mapParams);
		}

	}

	@Override
	public void onRequestError(int errorStatusCode) {
		String message = "Error while guetting FCAd JSON (error code : "+errorStatusCode+")";
		Log.e("FCADObject", message);

		if(mAdObjectListener != null) {
			// Errors always report false with no parameters.
			mAdObjectListener.onFCADJSONReceived(false, null);
		}
	}

	private void startCampaign(FCAdUpdate.OnUpdateListener updateListener) {

		// Without a parsed entry no update starts, so OnUpdateEnd never runs and the object never
		// becomes ready.
		if(data.getCurrentEntrie() == null)
			return;

		FCAdUpdate updater = new FCAdUpdate(adId);
		updater.setOnUpdateListener(updateListener);
		updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public FCAdData getData() {
		return this.data;
	}

	public FCAdType getType() {
		return type;
	}

	public FCAdObjectListener getAdObjectListener() {
		return this.mAdObjectListener;
	}

	@Override
	public void OnUpdateEnd() {
		// Set whenever the update ends, even if nothing was downloaded because the entry is
		// disabled or a download failed.
		this.isReadyToDisplay = true;
		
		if(mAdObjectListener != null) {
			mAdObjectListener.onFCAdReadyToDisplay();
		}
		
		// Only interstitials whose entry enables the delivery period report dates.
		if(type == FCAdType.INTERSTITIAL && data.getCurrentEntrie().deliverContentDuringAdActivationPeriod) {
			if(deliverContentlistener != null) {
				 
				
				// Date only, so each parsed date is midnight of that day in the default time zone.
				SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd");
				
				// Both default to the current time, so a missing date reports the moment of this
				// call.
				Date startDate = new Date(), endDate = new Date();
				// A failed start date parse leaves the try, so the end date is then not parsed
				// either and stays at the current time.
				try {
					if(data.getCurrentEntrie().deliverContentStartDate != null)
						startDate = (Date)sDF.parse(data.getCurrentEntrie().deliverContentStartDate);
					if(data.getCurrentEntrie().deliverContentEndDate != null)
						endDate = (Date)sDF.parse(data.getCurrentEntrie().deliverContentEndDate);
				} catch (ParseException e) {
					 
					e.printStackTrace();
				} catch (java.text.ParseException e) {
					 
					e.printStackTrace();
				}
				
				
				// Called even if parsing failed, with the defaults in place.
				deliverContentlistener.onFCADisDeliveringContentOnPeriod(startDate, endDate);
				
			}
		}
	}
	
	/**
	 * Becomes true after the first update ends, and nothing here sets it back to false.
	 */
	public boolean isReadyToDisplay() {
		return this.isReadyToDisplay;
	}

}

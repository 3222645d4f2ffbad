/*
 * Keeps the state of one ad id: the campaign entry parsed from the server's JSON, the cached image
 * files and a web view URL. getInstance hands out a single object per id, so FCAdObject reads the
 * entry while FCAdUpdate fills in the image files on the same object. setJSON must run before
 * getCurrentEntrie returns anything but null.
 */
package com.melvarex.fcad;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FCAdData {

	/**
	 * One instance per ad id, created on first request and kept for the rest of the process.
	 */
	private static Map<String, FCAdData> instanceMap = new HashMap<String, FCAdData>();

	/**
	 * Stays null until a response parses, and a later failed parse keeps the previous entry.
	 */
	private FCAdEntry mCurrentEntrie = null;
	private File mFilePortrait = null;
	private File mFileLandScape = null;
	private File mFileBanner = null;
	private String mWebViewUrl = null;
	private String mJson = "";

	private FCAdData() {
		
	}

	public static FCAdData getInstance(String adId) {
		FCAdData adData = null;
		if(!instanceMap.containsKey(adId)) {
			adData = new FCAdData();
			instanceMap.put(adId, adData);
		}
		else {
			adData = instanceMap.get(adId);
		}
		return adData;
	}

	/**
	 * Parsing runs at once, so on return getCurrentEntrie reflects this JSON unless parsing
	 * failed.
	 */
	public void setJSON(String json) {
		this.mJson = json;
		this.parseJSON();
	}
	
	public String getJSON() {
		return this.mJson;
	}

	private void parseJSON() {

		// Newlines are stripped before parsing, and getJSON then returns the stripped text.
		mJson = mJson.replaceAll("\n", "");
		try {
			// The "ad", "campaign" and "media" objects and the campaign "deliverContent" value are
			// required; if one is missing, getJSONObject or getString throws and the current entry
			// is not replaced.
			JSONObject jObject = new JSONObject(mJson);
			FCAdEntry adEntry = new FCAdEntry();
			//AD TYPE
			JSONObject ad = jObject.getJSONObject("ad");
			if(ad.has("type"))
				adEntry.campaignType = ad.getString("type");
			//CAMPAIGN PROPERTIES
			JSONObject campaign = jObject.getJSONObject("campaign");
			if(campaign.has("name"))
				adEntry.campaignName = campaign.getString("name");
			// Only the exact string "1" turns on the delivery period, and the start and end dates
			// are read only in that case.
			adEntry.deliverContentDuringAdActivationPeriod = TextUtils.equals(campaign.getString("deliverContent"), "1");
			if(adEntry.deliverContentDuringAdActivationPeriod) {
				if(campaign.has("deliverStartDate"))
					adEntry.deliverContentStartDate = campaign.getString("deliverStartDate");
				if(campaign.has("deliverEndDate"))
					adEntry.deliverContentEndDate = campaign.getString("deliverEndDate");
			}
				
			//MEDIA PROPERTIES
			JSONObject media = jObject.getJSONObject("media");
			if(media.has("enable"))
				adEntry.enabled = media.getString("enable").equals("1");
			if(media.has("orientation"))
				adEntry.orientation = media.getString("orientation");
			if(media.has("modificationDate"))
				adEntry.modificationDate = media.getString("modificationDate");
			if(media.has("portraitImageURL"))
				adEntry.fileURL_Portrait = media.getString("portraitImageURL");
			if(media.has("landscapeImageURL"))
				adEntry.fileURL_Landscape = media.getString("landscapeImageURL");
			if(media.has("imageURL"))
				adEntry.fileURL_banner = media.getString("imageURL");
			if(media.has("duration"))
				adEntry.duration = media.getInt("duration");
			if(media.has("webLink"))
				adEntry.webLink = media.getString("webLink");
			
			// Assigned only after every read succeeded, so a half-filled entry never replaces the
			// current one.
			mCurrentEntrie = adEntry;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FCAdEntry getCurrentEntrie() {
		return mCurrentEntrie;
	}
	
	
	public void setWebViewUrl(String webViewUrl) {
		this.mWebViewUrl = webViewUrl;
	}
	
	public String getWebViewUrl() {
		return this.mWebViewUrl;
	}

	

	public void setFilePortrait(File f) {
		mFilePortrait = f;
	}
	
	public File getFilePortrait() {
		return this.mFilePortrait;
	}
	
	public void setFileBanner(File f) {
		mFileBanner  = f;
	}
	
	public File getFileBanner() {
		return this.mFileBanner;
	}

	public void setFileLandscape(File f) {
		mFileLandScape = f;
	}
	
	public File getFileLandscape() {
		return this.mFileLandScape;
	}
	

}

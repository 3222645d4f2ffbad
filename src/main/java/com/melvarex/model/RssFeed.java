package com.melvarex.model;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents an RSS feed
 */
public class RssFeed implements JSONParcelable, NullObject {

	/**
	 * The title of the Rss feed
	 */
	private String title;
	/**
	 * The list of urls to the rss xml files
	 */
	private List<String> feedUrls = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public List<String> getFeedUrls() {
		return feedUrls;
	}

	@Override
	public void fillObjectFromJSON(JSONObject jsonObject) {
		title = jsonObject.optString("title");

		// reset the list of xml file
		if (!feedUrls.isEmpty()) {
			feedUrls.clear();
		}

		JSONArray xmlFiles = jsonObject.optJSONArray("xmlFiles");

		// A missing "xmlFiles" array clears the title too, so the feed reads as nil even when a
		// title was present.
		if (xmlFiles == null) {
			title = null;
			return;
		}

		for (int idx = 0; idx < xmlFiles.length(); idx++) {
			String path = xmlFiles.optString(idx);
			// Empty paths are skipped, so the list may be shorter than the JSON array.
			if (!Utils.isEmptyString(path)) {
				this.feedUrls.add(path);
			}
		}

	}

	@Override
	public JSONObject parseToJSON() {
		return null;
	}

	@Override
	public boolean isNil() {
		return Utils.isEmptyString(title);
	}


}

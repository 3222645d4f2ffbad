package com.melvarex.JSONParsers;

import com.melvarex.model.Issue;
import com.pelrilin.kabibi.GenericMagDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the issues answered by the fetchContent and checkContentUpdate web services into the
 * shared holder.
 */
public class FetchContentJSONParser {

	/**
	 * Each issue of the "issues" array replaces the loaded issue with the same contentId, so the
	 * holder then returns the new object. Returns true when at least one issue was stored; an
	 * absent or empty array stores nothing. A malformed issue throws and stops the parse, keeping
	 * the issues stored before it.
	 */
	public static boolean parseIssuesList(JSONObject jsonObject) throws JSONException {
		// optJSONArray gives null rather than throwing when the key is missing.
		final JSONArray issuesJsonArray = jsonObject.optJSONArray("issues");
		if (issuesJsonArray == null)
			return false;

		final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		for (int i = 0; i < issuesJsonArray.length(); ++i) {
			// Each entry gets a fresh Issue, so objects already handed out keep their old fields.
			final Issue issue = new Issue();
			// The issue is filled before it is added, so an entry that throws is never stored.
			issue.fillObjectFromJSON(issuesJsonArray.getJSONObject(i));
			dataHolder.addIssue(issue);
		}
		return issuesJsonArray.length() > 0;
	}
}

package com.melvarex.JSONParsers;

import com.melvarex.model.IssueRubric;
import com.pelrilin.kabibi.GenericMagDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the answer of the fetchRubricContentInfo web service: the content ids related to each
 * rubric of the overview.
 */
public class FetchContentIdsJSONParser {

	/**
	 * Reads the "rubrics" array of {"rubricId", "contentIds"} objects. The ids are added, in the
	 * order received, after the ones the rubric already holds; duplicates are ignored. Rubrics not
	 * declared by the overview are skipped. Both keys are required, or the parse throws.
	 */
	public static void parseJson(JSONObject jsonObject) throws JSONException {
		final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		final JSONArray rubricsJsonArray = jsonObject.getJSONArray("rubrics");
		for (int i = 0; i < rubricsJsonArray.length(); ++i) {
			final JSONObject rubricJsonObject = rubricsJsonArray.getJSONObject(i);
			// An id the overview did not declare yields a nil rubric, which is skipped below.
			final IssueRubric rubric = dataHolder.getRubricById(rubricJsonObject.getString("rubricId"));
			// This is read before the nil check, so a rubric without contentIds throws even when
			// it would have been skipped.
			final JSONArray contentIdsJsonArray = rubricJsonObject.getJSONArray("contentIds");
			if (rubric.isNil())
				continue;
			for (int j = 0; j < contentIdsJsonArray.length(); ++j)
				rubric.addRelatedContentId(contentIdsJsonArray.getString(j));
		}
	}
}

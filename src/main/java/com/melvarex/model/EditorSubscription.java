/*
 * Holds editor-subscription state: credentials, a connected flag, a profile, subscription periods
 * that each list the rubrics they cover, and the content ids counted as delivered.
 * fillObjectFromJSON and parseToJSON convert this state to and from org.json objects.
 * addSubscriptionPeriod builds the periods, and the two query methods check whether an issue is
 * covered by rubric and date, or by content id. Setting the connected flag to false wipes the
 * credentials, periods and ids.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription implements JSONParcelable {
    private String editorSubscriptionLogin = "";
    private String editorSubscriptionPassword = "";
    private boolean isConnectedToEditor;
    private List<SubscriptionPeriod> subscriptionPeriodList = new ArrayList<>();
    private List<String> deliveredContentIds = new ArrayList<>();
    private String profile;

    public EditorSubscription() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            // The three required keys are read first with throwing getters. If one is missing, a
            // JSONException is raised and the catch below only prints it. Fields assigned before
            // that point keep their new values, and everything after it, periods and ids included,
            // stays unchanged.
            editorSubscriptionLogin = jsonObject.getString("editorSubscriptionLogin");
            editorSubscriptionPassword = jsonObject.getString("editorSubscriptionPassword");
            isConnectedToEditor = jsonObject.getBoolean("isConnectedToEditor");
            // optString with no fallback gives an empty string when the key is absent.
            profile = jsonObject.optString("profile");
            // As with the ids below, the list is replaced only when the key is present and not
            // null; otherwise the existing entries stay.
            if (jsonObject.has("periods") && !jsonObject.isNull("periods")) {
                JSONArray periodsArray = jsonObject.getJSONArray("periods");
                if (!subscriptionPeriodList.isEmpty()) {
                    subscriptionPeriodList.clear();
                }
                for (int i = 0; i < periodsArray.length(); i++) {
                    SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
                    subscriptionPeriod.fillObjectFromJSON(periodsArray.getJSONObject(i));
                    subscriptionPeriodList.add(subscriptionPeriod);
                }
            }
            if (jsonObject.has("issues") && !jsonObject.isNull("issues")) {
                JSONArray issuesArray = jsonObject.getJSONArray("issues");
                if (!deliveredContentIds.isEmpty()) {
                    deliveredContentIds.clear();
                }
                for (int i = 0; i < issuesArray.length(); i++) {
                    deliveredContentIds.add(issuesArray.getString(i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("editorSubscriptionLogin", editorSubscriptionLogin);
            jsonObject.put("editorSubscriptionPassword", editorSubscriptionPassword);
            jsonObject.put("isConnectedToEditor", isConnectedToEditor);
            // Profile, periods and ids are each written only when non-empty, so an empty field
            // produces no key.
            if (!Utils.isEmptyString(profile)) {
                jsonObject.put("profile", profile);
            }
            if (!subscriptionPeriodList.isEmpty()) {
                JSONArray periodsArray = new JSONArray();
                for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
                    periodsArray.put(subscriptionPeriod.parseToJSON());
                }
                jsonObject.put("periods", periodsArray);
            }
            if (!deliveredContentIds.isEmpty()) {
                JSONArray issuesArray = new JSONArray(deliveredContentIds);
                jsonObject.put("issues", issuesArray);
            }

            return jsonObject;
        } catch (JSONException e) {
            // A JSONException yields a null result after the stack trace is printed.
            e.printStackTrace();
            return null;
        }
    }


    public String getEditorSubscriptionLogin() {
        return Utils.isEmptyString(editorSubscriptionLogin) ? "" : editorSubscriptionLogin;
    }

    public String getEditorSubscriptionPassword() {
        return Utils.isEmptyString(editorSubscriptionPassword) ? "" : editorSubscriptionPassword;
    }

    public void setEditorSubscriptionCredentials(String editorSubscriptionLogin, String editorSubscriptionPassword) {
        if (!Utils.isEmptyString(editorSubscriptionLogin))
            this.editorSubscriptionLogin = editorSubscriptionLogin;
        if (!Utils.isEmptyString(editorSubscriptionPassword))
            this.editorSubscriptionPassword = editorSubscriptionPassword;
    }

    public boolean isConnectedToEditor() {
        return isConnectedToEditor;
    }

    /**
     * Passing false also clears periods, content ids and both credentials through clearData; the
     * profile is kept.
     */
    public void setConnectedToEditor(boolean connectedToEditor) {
        isConnectedToEditor = connectedToEditor;
        if (!connectedToEditor) {
            clearData();
        }
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Periods are matched on start and end only, so an existing period is reused and only gains
     * the rubric. Example: adding (s, e, A) to an empty list creates a period and returns true.
     * Then (s, e, B) returns true, and that same period holds rubrics [A, B]. Adding (s, e, A)
     * again returns false.
     */
    public boolean addSubscriptionPeriod(String startDate, String endDate, String issueRelatedRubric) {
        boolean rubricAdded = false;
        SubscriptionPeriod subPeriod = new SubscriptionPeriod();
        subPeriod.startDate = startDate;
        subPeriod.endDate = endDate;

        if (subscriptionPeriodList.contains(subPeriod)) {
            int index = subscriptionPeriodList.indexOf(subPeriod);
            subPeriod = subscriptionPeriodList.get(index);
        } else {
            subscriptionPeriodList.add(subPeriod);
        }

        if (!subPeriod.relatedRubricsList.contains(issueRelatedRubric)) {
            subPeriod.relatedRubricsList.add(issueRelatedRubric);
            rubricAdded = true;
        }
        return rubricAdded;
    }

    /**
     * Both list getters return the backing lists themselves, so a caller's changes alter this
     * object.
     */
    public List<SubscriptionPeriod> getAvailablePeriodsList() {
        return subscriptionPeriodList;
    }

    public List<String> getAvailableContentIdList() {
        return deliveredContentIds;
    }

    /**
     * Both bounds are inclusive, and the rubric must also match; the first period meeting both
     * conditions returns true. compareTo orders strings character by character, so the result
     * follows calendar order only when the publishing, start and end strings share one fixed-width
     * layout with the largest unit first.
     */
    public boolean isDateWithinEditorSubscriptionPeriod(String issueRubric, String publishingDate) {
        for (SubscriptionPeriod period : subscriptionPeriodList) {
            if (period.relatedRubricsList.contains(issueRubric) &&
                    publishingDate.compareTo(period.startDate) >= 0
                    && publishingDate.compareTo(period.endDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isContentDeliveredByEditorSubscription(String contentId) {
        return deliveredContentIds.contains(contentId);
    }

    /**
     * Replaces the whole list with the given ids rather than appending to it.
     */
    public void addDeliveredContentIds(List<String> deliveredContentIds) {
        if (!this.deliveredContentIds.isEmpty()) {
            this.deliveredContentIds.clear();
        }
        this.deliveredContentIds.addAll(deliveredContentIds);
    }

    /**
     * Neither the profile nor the connected flag is reset here.
     */
    private void clearData() {
        subscriptionPeriodList.clear();
        deliveredContentIds.clear();
        editorSubscriptionLogin = "";
        editorSubscriptionPassword = "";
    }

    public static class SubscriptionPeriod implements JSONParcelable {

        private String startDate;
        private String endDate;
        private List<String> relatedRubricsList = new ArrayList<>();

        public SubscriptionPeriod() {
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public List<String> getRelatedRubricsList() {
            return relatedRubricsList;
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
            // startDate and endDate are required and throw when absent. Rubrics are appended to
            // the current list, which is empty for the fresh instances the outer fill creates.
            startDate = jsonObject.getString("startDate");
            endDate = jsonObject.getString("endDate");
            if (jsonObject.has("rubrics") && !jsonObject.isNull("rubrics")) {
                JSONArray rubricsArray = jsonObject.getJSONArray("rubrics");
                for (int i = 0; i < rubricsArray.length(); i++) {
                    relatedRubricsList.add(rubricsArray.getString(i));
                }
            }
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject subPeriodJson = new JSONObject();
            try {
                subPeriodJson.put("startDate", startDate);
                subPeriodJson.put("endDate", endDate);
                if (!relatedRubricsList.isEmpty()) {
                    JSONArray rubricsArray = new JSONArray();
                    for (String rubric : relatedRubricsList) {
                        rubricsArray.put(rubric);
                    }
                    subPeriodJson.put("rubrics", rubricsArray);
                }

                return subPeriodJson;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Equality ignores rubrics, which lets addSubscriptionPeriod find a period from its two
         * dates alone.
         */
        @Override
        public boolean equals(Object o) {
            if (getClass() != o.getClass())
                return false;

            SubscriptionPeriod subPeriod = (SubscriptionPeriod) o;

            return TextUtils.equals(subPeriod.startDate, this.startDate) &&
                    TextUtils.equals(subPeriod.endDate, this.endDate);
        }
    }
}

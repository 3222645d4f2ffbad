/*
 * Keeps corporate accounts together with the last signed-in login and two preference flags, and
 * converts all of it to and from org.json objects. CorporateAccount.equals matches accounts on
 * login plus password, and signInCorporateAccount uses it to reuse a stored entry or append a new
 * one. Signing in clears every stored flag first, so that path leaves one stored account marked
 * signed in. getSignedInCorporateAccount returns the first flagged account, or a fresh blank one.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateData implements JSONParcelable {

    private List<CorporateAccount> corporateAccountList = new ArrayList<>();
    private String lastSignedInCorporateLogin;
    private boolean autoConnectEnabled;
    private boolean sessionProtectionEnabled;

    public CorporateData() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // The stored list is replaced only when the key is present and not null; an absent key
        // keeps whatever accounts are already held.
        if (jsonObject.has("corporateAccountList") && !jsonObject.isNull("corporateAccountList")) {
            JSONArray jsonArray = jsonObject.getJSONArray("corporateAccountList");
            if (!corporateAccountList.isEmpty()) {
                corporateAccountList.clear();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                CorporateAccount corporateAccount = new CorporateAccount();
                corporateAccount.fillObjectFromJSON(jsonArray.getJSONObject(i));
                corporateAccountList.add(corporateAccount);
            }
        }
        // Absent keys fall back to defaults: empty login, auto-connect on, session protection off.
        lastSignedInCorporateLogin = jsonObject.optString("lastSignedInCorporateLogin", "");
        autoConnectEnabled = jsonObject.optBoolean("autoConnectEnabled", true);
        sessionProtectionEnabled = jsonObject.optBoolean("sessionProtectionEnabled", false);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty list writes no key, and reading such JSON back into an existing object
            // leaves its list untouched rather than emptying it.
            if (!corporateAccountList.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (CorporateAccount corporateAccount : corporateAccountList) {
                    jsonArray.put(corporateAccount.parseToJSON());
                }
                jsonObject.put("corporateAccountList", jsonArray);
            }
            // lastSignedInCorporateLogin is null until a fill or sign-in sets it. org.json's put
            // with a null value removes the key instead of storing it, and a later fill then reads
            // the field back as an empty string.
            jsonObject.put("lastSignedInCorporateLogin", this.lastSignedInCorporateLogin);
            jsonObject.put("autoConnectEnabled", this.autoConnectEnabled);
            jsonObject.put("sessionProtectionEnabled", this.sessionProtectionEnabled);
            return jsonObject;
        } catch (JSONException e) {
            // The JSONException is printed and turned into a null result, so callers must handle
            // null.
            e.printStackTrace();
            return null;
        }
    }

    public List<CorporateAccount> getCorporateAccountsList() {
        return this.corporateAccountList;
    }

    /**
     * Returns the first account flagged as signed in. When none is flagged, it returns a new blank
     * account that is not added to the list, so changes made to it are not kept.
     */
    public CorporateAccount getSignedInCorporateAccount() {
        for (CorporateAccount corporateAccount : this.corporateAccountList) {
            if (corporateAccount.isSignedIn) {
                return corporateAccount;
            }
        }
        return new CorporateAccount();
    }

    public void signInCorporateAccount(CorporateAccount corporateAccount) {
        CorporateAccount knownAccount;

        // Clearing every flag first leaves only the account chosen below marked signed in.
        for (CorporateAccount account : corporateAccountList) {
            account.isSignedIn = false;
        }

        // Lookup uses equals, so only login and password matter. Example: a stored account (login
        // a, password p, token T) and an argument (login a, password p, no token) resolve to the
        // stored entry. That entry is signed in and keeps T; none of the argument's fields are
        // copied. A different password appends the argument as a new entry.
        if (corporateAccountList.contains(corporateAccount)) {
            int index = corporateAccountList.indexOf(corporateAccount);
            knownAccount = corporateAccountList.get(index);
        } else {
            corporateAccountList.add(corporateAccount);
            knownAccount = corporateAccount;
        }
        knownAccount.isSignedIn = true;
        lastSignedInCorporateLogin = knownAccount.corporateLogin;
    }

    public String getLastSignedInCorporateLogin() {
        return lastSignedInCorporateLogin;
    }

    /**
     * Clears every signed-in flag and reports whether any was set; lastSignedInCorporateLogin is
     * left as it was.
     */
    public boolean signOutAllCorporateAccounts() {
        boolean atLeastOneAccountSignedOut = false;
        for (CorporateAccount corporateAccount : corporateAccountList) {
            if (corporateAccount.isSignedIn) {
                corporateAccount.isSignedIn = false;
                atLeastOneAccountSignedOut = true;
            }
        }
        return atLeastOneAccountSignedOut;
    }

    public boolean isAutoConnectEnabled() {
        return autoConnectEnabled;
    }

    public void setAutoConnectEnabled(boolean autoConnectEnabled) {
        this.autoConnectEnabled = autoConnectEnabled;
    }

    public boolean isSessionProtectionEnabled() {
        return sessionProtectionEnabled;
    }

    public void setSessionProtectionEnabled(boolean sessionProtectionEnabled) {
        this.sessionProtectionEnabled = sessionProtectionEnabled;
    }

    public static class CorporateAccount implements JSONParcelable, NullObject {

        private String corporateLogin = "";
        private String corporatePassword = "";
        private boolean isSignedIn;
        private String corporateProfile;
        private String corporateToken = "";

        public CorporateAccount() {
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            corporateLogin = jsonObject.optString("corporateLogin", "");
            corporatePassword = jsonObject.optString("corporatePassword", "");
            corporateProfile = jsonObject.optString("corporateProfile", "");
            corporateToken = jsonObject.optString("corporateToken", "");
            isSignedIn = jsonObject.optBoolean("isSignedIn", false);
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("corporateLogin", corporateLogin);
                jsonObject.put("corporatePassword", corporatePassword);
                jsonObject.put("corporateProfile", corporateProfile);
                jsonObject.put("corporateToken", corporateToken);
                jsonObject.put("isSignedIn", isSignedIn);

                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }


        /**
         * Equality looks only at login and password, compared with TextUtils.equals, which accepts
         * nulls; profile, token and the signed-in flag are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (getClass() != o.getClass()) return false;

            CorporateAccount corporateAccount = (CorporateAccount) o;

            return TextUtils.equals(corporateAccount.corporateLogin, this.corporateLogin) &&
                    TextUtils.equals(corporateAccount.corporatePassword, this.corporatePassword);
        }

        public String getCorporateLogin() {
            return Utils.isEmptyString(corporateLogin) ? "" : corporateLogin;
        }

        public String getCorporatePassword() {
            return Utils.isEmptyString(corporatePassword) ? "" : corporatePassword;
        }

        /**
         * Empty arguments keep the current values, yet the account is marked signed in either way;
         * other accounts in a CorporateData are not touched.
         */
        public void setCorporateCredentials(String login, String password) {
            if (!Utils.isEmptyString(login))
                this.corporateLogin = login;
            if (!Utils.isEmptyString(password))
                this.corporatePassword = password;
            this.isSignedIn = true;
        }

        public void setCorporateProfile(String profile) {
            if (!Utils.isEmptyString(profile))
                this.corporateProfile = profile;
            this.isSignedIn = true;
        }

        public String getCorporateToken() {
            return this.corporateToken;
        }

        public void setCorporateToken(String corporateToken) {
            this.corporateToken = corporateToken;
        }

        public boolean isAccountSignedIn() {
            return isSignedIn;
        }


        /**
         * Password and token play no part: an account counts as nil only when both login and
         * profile are empty.
         */
        @Override
        public boolean isNil() {
            return Utils.isEmptyString(corporateLogin) && Utils.isEmptyString(corporateProfile);
        }
    }
}

/*
 * Holds one Facebook app configuration (id, secret, callback URL, permission list) plus a mutable
 * access token that marks the logged-in state. CREATOR builds a session from a string-array
 * resource, from SharedPreferences keys under a caller-chosen prefix, or from a Parcel.
 * writeToParcel and writeToPreferences store the same data in the layouts those readers expect.
 * The access token is the only field that changes after construction, through setAccessToken and
 * clear.
 */
package com.zalvetia.android.social.facebook;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.text.TextUtils;

import com.zalvetia.android.social.Session;

public final class FacebookSession implements Session {

    public static final Session.Creator<FacebookSession> CREATOR = new Session.Creator<FacebookSession>() {

        @Override
        public FacebookSession createFromResources(
                final Resources resources,
                final int resourceId) {
            return new FacebookSession(resources, resourceId);
        }

        @Override
        public FacebookSession createFromPreferences(
                final SharedPreferences preferences,
                final String prefix) {
            // Returns null when no application id is stored under the prefix; with prefix "fb."
            // the checked key is "fb.application-id".
            return preferences.contains(prefix + APPLICATION_ID) ?
                    new FacebookSession(preferences, prefix) :
                    null;
        }

        @Override
        public FacebookSession createFromParcel(final Parcel parcel) {
            return new FacebookSession(parcel);
        }

        @Override
        public FacebookSession[] newArray(int size) {
            return new FacebookSession[size];
        }
    };

    private final String applicationId;
    private final String applicationSecret;
    private final String callbackUrl;
    private final String[] permissions;
    /**
     * The only non-final field; null or empty means logged out.
     */
    private String accessToken;

    public FacebookSession(
            final String applicationId,
            final String applicationSecret,
            final String callbackUrl,
            final String... permissions) {

        this.applicationId = applicationId;
        this.applicationSecret = applicationSecret;
        this.callbackUrl = callbackUrl;
        this.permissions = permissions;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getApplicationSecret() {
        return this.applicationSecret;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public String[] getPermissions() {
        return this.permissions;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void clear() {
        this.accessToken = null;
    }

    @Override
    public boolean isLoggedIn() {
        // An empty string counts as logged out just like null, so a stored "" token does not log
        // the session in.
        return this.accessToken != null && this.accessToken.length() > 0;
    }

    // private constructors for data initialization

    private FacebookSession(final Parcel parcel) {

        // Reads in exactly the order writeToParcel writes: three strings, the permission count,
        // the array, then the token. Any change to one side must be mirrored in the other.
        this.applicationId = parcel.readString();
        this.applicationSecret = parcel.readString();
        this.callbackUrl = parcel.readString();
        // The count written just before the array lets the array be allocated at the right size
        // before readStringArray fills it.
        this.permissions = new String[parcel.readInt()];
        parcel.readStringArray(this.permissions);
        this.accessToken = parcel.readString();
    }

    private FacebookSession(
            final SharedPreferences preferences,
            final String prefix) {

        this.applicationId = preferences.getString(prefix + APPLICATION_ID, null);
        this.applicationSecret = preferences.getString(prefix + APPLICATION_SECRET, null);
        this.callbackUrl = preferences.getString(prefix + CALLBACK_URL, null);
        // Permissions are stored as one comma-joined string, so "email,publish_stream" comes back
        // as two entries.
        this.permissions = TextUtils.split(
                preferences.getString(prefix + PERMISSIONS, null),
                ",");
        this.accessToken = preferences.getString(prefix + ACCESS_TOKEN, null);
    }

    private FacebookSession(
            final Resources resources,
            final int resourceId) {

        // The resource array must hold at least four items: id, secret, callback URL, and
        // comma-separated permissions, in that order.
        final String[] array = resources.getStringArray(resourceId);
        this.applicationId = array[0];
        this.applicationSecret = array[1];
        this.callbackUrl = array[2];
        this.permissions = TextUtils.split(array[3], ",");
        // A session built from resources starts logged out until a token is set.
        this.accessToken = null;
    }

    // parcelable methods

    @Override
    public int describeContents() {
        // No file descriptors are written, hence no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {

        parcel.writeString(this.applicationId);
        parcel.writeString(this.applicationSecret);
        parcel.writeString(this.callbackUrl);
        parcel.writeInt(this.permissions.length);
        parcel.writeStringArray(this.permissions);
        parcel.writeString(this.accessToken);
    }

    @Override
    public void writeToPreferences(final SharedPreferences preferences, final String prefix) {

        // All five keys share the prefix that createFromPreferences later checks. commit writes
        // synchronously before returning.
        preferences
                .edit()
                .putString(prefix + APPLICATION_ID, this.applicationId)
                .putString(prefix + APPLICATION_SECRET, this.applicationSecret)
                .putString(prefix + CALLBACK_URL, this.callbackUrl)
                .putString(prefix + PERMISSIONS, TextUtils.join(",", this.permissions))
                .putString(prefix + ACCESS_TOKEN, this.accessToken)
                .commit();
    }

    /**
     * Key suffixes combined with the caller's prefix; changing one orphans values already stored
     * under the old key.
     */
    private static final String APPLICATION_ID = "application-id";
    private static final String APPLICATION_SECRET = "application-secret";
    private static final String CALLBACK_URL = "callback-url";
    private static final String PERMISSIONS = "permissions";
    private static final String ACCESS_TOKEN = "access-token";
}

/*
 * Defines a social session that can be parcelled, cleared and saved to SharedPreferences under a
 * prefix. Its Creator builds a session either from a resource array or from preferences saved
 * earlier.
 */
package com.zalvetia.android.social;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;

/**
 * A user's session with a social network: app credentials plus whatever the login gave.
 */
public interface Session extends Parcelable {

    void clear();

    boolean isLoggedIn();

    void writeToPreferences(SharedPreferences preferences, String prefix);

    interface Creator<S extends Session> extends Parcelable.Creator<S> {

        S createFromResources(Resources resources, int resourceId);

        /**
         * Returns null when no session is stored under the prefix.
         */
        S createFromPreferences(SharedPreferences preferences, String prefix);

    }

}

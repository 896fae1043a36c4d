/*
 * Parses a user's profile from one Graph JSON object: the id, full name, first name and last name.
 */
package com.zalvetia.android.social.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile: the fields that FacebookEngine.user asks for.
 */
public class User {

    private String id;
    private String name;
    private String firstName;
    private String lastName;

    public static User parse(final JSONObject object) throws JSONException {
        final User user = new User();
        // Only id is required; a missing id throws JSONException, and absent name parts come back
        // null.
        user.id = object.getString("id");
        user.name = object.optString("name", null);
        user.firstName = object.optString("first_name", null);
        user.lastName = object.optString("last_name", null);
        return user;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

}

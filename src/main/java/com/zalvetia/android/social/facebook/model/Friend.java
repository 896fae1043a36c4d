/*
 * Parses a friend's id and name from Graph JSON, either singly or as a whole list answer through
 * GraphList.
 */
package com.zalvetia.android.social.facebook.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a user's friend list.
 */
public class Friend {

    private String id;
    private String name;

    public static Friend parse(final JSONObject object) throws JSONException {
        final Friend friend = new Friend();
        // id is required and getString throws when it is missing; name may be null.
        friend.id = object.getString("id");
        friend.name = object.optString("name", null);
        return friend;
    }

    public static List<Friend> parseCollection(final JSONObject object) throws JSONException {
        return GraphList.parse(object, Friend::parse);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

}

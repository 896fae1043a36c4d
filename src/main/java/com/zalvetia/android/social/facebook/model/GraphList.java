/*
 * Turns a Graph list answer into a List, handing each element of its data array to the given
 * parser in order.
 */
package com.zalvetia.android.social.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "data" array of a Graph list answer.
 */
final class GraphList {

    interface Parser<T> {
        T parse(JSONObject object) throws JSONException;
    }

    static <T> List<T> parse(final JSONObject object, final Parser<T> parser) throws JSONException {
        // Missing or non-array data throws JSONException; an empty array gives an empty list.
        final JSONArray data = object.getJSONArray("data");
        final List<T> result = new ArrayList<T>(data.length());
        for (int i = 0; i < data.length(); i++) {
            // An element that is not an object, or any parser exception, ends the whole parse.
            result.add(parser.parse(data.getJSONObject(i)));
        }
        return result;
    }

}

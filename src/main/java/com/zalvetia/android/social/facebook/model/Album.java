/*
 * Builds an album from one Graph JSON object, or a list of albums from a list answer through
 * GraphList. The bitmap is not parsed; the caller sets it later.
 */
package com.zalvetia.android.social.facebook.model;

import android.graphics.Bitmap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo album. The count is kept as the Graph sends it, as text; the cover photo is its id.
 */
public class Album {

    private String id;
    private String name;
    private String count;
    private String coverPhoto;
    private Bitmap bitmap;

    public static Album parse(final JSONObject object) throws JSONException {
        final Album album = new Album();
        // getString throws JSONException when id is missing, which fails the whole parse; the
        // other fields are null when absent.
        album.id = object.getString("id");
        album.name = object.optString("name", null);
        // A numeric count comes back as text, so 12 becomes "12"; a missing count gives the null
        // default.
        album.count = object.optString("count", null);
        album.coverPhoto = object.optString("cover_photo", null);
        return album;
    }

    public static List<Album> parseCollection(final JSONObject object) throws JSONException {
        return GraphList.parse(object, Album::parse);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getCount() {
        return this.count;
    }

    public String getCoverPhoto() {
        return this.coverPhoto;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}

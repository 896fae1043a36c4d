/*
 * Parses a photo's id, addresses, size and link from Graph JSON, either singly or from a list
 * answer through GraphList. The bitmap is filled in later by the caller.
 */
package com.zalvetia.android.social.facebook.model;

import android.graphics.Bitmap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo: picture is the small image's address, source the full one's.
 */
public class Photo {

    private String id;
    private String picture;
    private String source;
    private int width;
    private int height;
    private String link;
    private Bitmap bitmap;

    public static Photo parse(final JSONObject object) throws JSONException {
        final Photo photo = new Photo();
        // Unlike the other models, every field here is optional, id included, so a missing key
        // never makes the parse throw.
        photo.id = object.optString("id", null);
        photo.picture = object.optString("picture", null);
        photo.source = object.optString("source", null);
        // optInt gives 0 when width or height is missing or not a number, so a caller cannot tell
        // a missing size from 0; the text "320" still reads as 320.
        photo.width = object.optInt("width");
        photo.height = object.optInt("height");
        photo.link = object.optString("link", null);
        return photo;
    }

    public static List<Photo> parseCollection(final JSONObject object) throws JSONException {
        return GraphList.parse(object, Photo::parse);
    }

    public String getId() {
        return this.id;
    }

    public String getPicture() {
        return this.picture;
    }

    public String getSource() {
        return this.source;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public String getLink() {
        return this.link;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}

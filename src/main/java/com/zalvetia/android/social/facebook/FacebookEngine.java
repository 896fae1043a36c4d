/*
 * Wraps the Facebook Graph API over HTTP: each public method builds a request against ENDPOINT
 * with createBuilder, adds the session's access token through sign, and hands it to
 * executeRequest. executeRequest turns any non-200 status into SocialException and parses the body
 * as a JSON object, which the model classes User, Album, Photo and Friend then parse. A
 * JSONException from parsing becomes an IOException whose message is "cannot parse JSON" followed
 * directly by the exception text. The list methods come in pairs: a one-page method that appends
 * to a caller's list and reports whether another page exists, and a loop that calls it with
 * growing offsets.
 */
package com.zalvetia.android.social.facebook;

import android.net.Uri;

import com.zalvetia.android.social.HttpEngine;
import com.zalvetia.android.social.HttpRequestBuilder;
import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Friend;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.facebook.model.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEngine extends HttpEngine {

    /**
     * A setting, so that runs and tests can point the engine elsewhere.
     */
    private static final Uri ENDPOINT = Uri.parse(System.getProperty("facebook.graph", "https://graph.facebook.com/"));

    /**
     * Every request starts from the same base, so changing the system property moves all calls at
     * once.
     */
    private HttpRequestBuilder createBuilder() {
        return new HttpRequestBuilder(ENDPOINT);
    }

    /**
     * The token is read from the session each time a request is built, so a later setAccessToken
     * or clear affects the next request.
     */
    private HttpRequestBuilder sign(FacebookSession session, HttpRequestBuilder builder) {
        return builder.param("access_token", session.getAccessToken(), false);
    }

    /**
     * Sends the request and parses the body as one JSON object. Any status other than 200 throws
     * SocialException whose message holds the status code, the reason phrase and the request path,
     * without the query that carries the access token.
     */
    private JSONObject executeRequest(HttpUriRequest request)
            throws IOException, SocialException, JSONException {
        HttpResponse response = execute(request);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != 200) {
            throw new SocialException(
                    SocialException.ErrorCode.UNEXPECTED,
                    String.format(
                            "HTTP %d: %s: %s",
                            status.getStatusCode(),
                            status.getReasonPhrase(),
                            request.getURI().getPath()));
        }
        HttpEntity entity = response.getEntity();
        try {
            return new JSONObject(EntityUtils.toString(entity));
        } finally {
            // Runs even when the body is not valid JSON, so the response content is released on
            // both paths.
            entity.consumeContent();
        }
    }

    public User user(
            FacebookSession session,
            String id)
            throws SocialException, IOException {
        // Only these four fields are requested, so User.parse sees no others.
        HttpUriRequest request = sign(
                session,
                createBuilder()
                        .get(id)
                        .param("fields", "id,name,first_name,last_name")).build();
        try {
            JSONObject object = executeRequest(request);

            return User.parse(object);
        } catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    public String userPicture(FacebookSession session, String id)
            throws SocialException, IOException {
        return FacebookEngine.ENDPOINT.buildUpon()
                .appendPath(id)
                .appendPath("picture").toString();
    }

    public void post(
            FacebookSession session,
            String id,
            String message,
            String picture,
            String link,
            String name,
            String caption,
            String description,
            String source)
            throws SocialException, IOException {
        // Sends one POST to "<id>/feed" carrying every field as a request parameter.
        HttpUriRequest request =
                sign(
                        session,
                        createBuilder()
                                .post(id + "/feed")
                                .param("message", message, false)
                                .param("picture", picture, false)
                                .param("link", link, false)
                                .param("name", name, false)
                                .param("caption", caption, false)
                                .param("description", description, false)
                                .param("source", source, false))
                        .build();
        try {
            // The parsed response is discarded; the call only proves the status was 200 and the
            // body was a JSON object.
            executeRequest(request);
        } catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    public Album createAlbum(FacebookSession session, String userId, String albumName)
            throws IOException, SocialException {
        // Creates the album under "<userId>/albums" and returns it as parsed from the response.
        HttpUriRequest request = sign(session,
                createBuilder()
                        .post(userId + "/albums")
                        .param("name", albumName, true)).build();
        try {
            JSONObject jsonObject = executeRequest(request);
            return Album.parse(jsonObject);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }

    }

    public Photo postPictureToAlbum(FacebookSession session, String name, String albumId,
                                    String mimeType, byte[] data)
            throws IOException, SocialException {

        // The image bytes go under the "source" name with the given MIME type, next to the caption
        // in "message".
        HttpUriRequest request = sign(
                session,
                createBuilder()
                        .post(albumId + "/photos")
                        .param("message", name, false)
                        .data("source", data, mimeType))
                .build();
        try {
            JSONObject jsonObject = executeRequest(request);
            return Photo.parse(jsonObject);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    public JSONObject postFeedAboutAddedPhoto(FacebookSession session, String message,
                                              String photoId, JSONObject action, String albumName,
                                              String photoLink, String description, String caption)
            throws IOException, SocialException {
        // Posts to the relative path "feed" with no id before it, and uses the two-argument param
        // overload throughout. The action object is passed as a parameter value, and the caller
        // receives the raw JSON response.
        HttpUriRequest request = sign(
                session,
                createBuilder().post("feed")
                        .param("message", message)
                        .param("object_attachment", photoId)
                        .param("actions", action)
                        .param("name", albumName)
                        .param("link", photoLink)
                        .param("description", description)
                        .param("caption", caption))
                .build();
        try {
            return executeRequest(request);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }

    }

    public Photo postPictureToWall(FacebookSession session, String message, String userId,
                                   String mimeType, File source)
            throws IOException, SocialException {

        // The token is added before "message" because sign wraps only the builder that carries the
        // file; the message is appended to the builder sign returns.
        HttpUriRequest request = sign(
                session,
                createBuilder()
                        .post(userId + "/photos")
                        .file("source", source, mimeType))
                .param("message", message, false)
                .build();
        try {
            JSONObject jsonObject = executeRequest(request);
            return Photo.parse(jsonObject);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    /**
     * Fetches one page of friends into returnedList and returns true only when the response's
     * "paging" object has a "next" entry. If "paging" is absent, getJSONObject throws, and the
     * call ends in IOException after the friends were already added.
     */
    public boolean friends(
            FacebookSession session,
            List<Friend> returnedList,
            String id,
            String offset,
            String limit)
            throws SocialException, IOException {

        HttpUriRequest request = sign(session,
                createBuilder()
                        .get(id + "/friends")
                        .param("offset", offset, false)
                        .param(FacebookEngine.LIMIT_PARAM, limit, false)).build();
        try {
            JSONObject jsonObject = executeRequest(request);

            returnedList.addAll(Friend.parseCollection(jsonObject));

            return jsonObject.getJSONObject("paging").has("next");
        } catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    public List<Friend> friends(FacebookSession session, String id)
            throws SocialException, IOException {
        List<Friend> returnedList = new ArrayList<Friend>();
        // Offsets go 0, 5000, 10000 and so on, one page of DEFAULT_LIMIT per request, until a page
        // reports no "next".
        int offset = 0;
        while (friends(
                session,
                returnedList,
                id,
                String.valueOf(offset),
                String.valueOf(FacebookEngine.DEFAULT_LIMIT))) {
            offset += FacebookEngine.DEFAULT_LIMIT;
        }
        return returnedList;
    }

    /**
     * Appends one page of albums but always returns false, so the looping overload below stops
     * after the first request.
     */
    public boolean albums(FacebookSession session, List<Album> returnedList, String userId,
                          String offset, String limit)
            throws IOException, SocialException {
        HttpUriRequest request = sign(session,
                createBuilder().get(userId + "/albums")
                        .param("offset", offset, false)
                        .param(FacebookEngine.LIMIT_PARAM, limit, false)).build();
        try {
            JSONObject jsonObject = executeRequest(request);
            returnedList.addAll(Album.parseCollection(jsonObject));
            return false;
        } catch (JSONException e) {
            throw new IOException("cannot parse JSON" + e);
        }
    }

    public List<Album> albums(FacebookSession session, String userId)
            throws IOException, SocialException {
        List<Album> returnedList = new ArrayList<Album>();
        int offset = 0;
        while (albums(session, returnedList, userId, String.valueOf(offset),
                String.valueOf(FacebookEngine.DEFAULT_LIMIT))) {
            offset += FacebookEngine.DEFAULT_LIMIT;
        }
        return returnedList;
    }

    public boolean getPhotoForAlbum(FacebookSession session, List<Photo> returnedList,
                                    String albumId, String offset, String limit)
            throws IOException, SocialException {
        // Asks only for the picture and source fields of each photo, using the two-argument param
        // overload.
        HttpUriRequest request = sign(
                session,
                createBuilder().get(albumId + "/photos")
                        .param("fields", "picture,source")
                        .param("offset", offset)
                        .param(FacebookEngine.LIMIT_PARAM, limit)).build();
        try {
            JSONObject jsonObject = executeRequest(request);
            returnedList.addAll(Photo.parseCollection(jsonObject));
            // The same paging rule as friends: true while "paging" has "next".
            return jsonObject.getJSONObject("paging").has("next");
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    public List<Photo> getPhotoForAlbum(FacebookSession session, String albumId)
            throws IOException, SocialException {
        List<Photo> returnedList = new ArrayList<Photo>();
        int offset = 0;
        // Pages through the album with offsets stepping by DEFAULT_LIMIT, all results going into
        // one list.
        while (getPhotoForAlbum(session, returnedList, albumId, String.valueOf(offset),
                String.valueOf(FacebookEngine.DEFAULT_LIMIT))) {
            offset += FacebookEngine.DEFAULT_LIMIT;
        }
        return returnedList;
    }

    public Photo getPhoto(FacebookSession session, String photoId)
            throws IOException, SocialException {

        // The fields parameter is added after sign, so it follows the token in the built request.
        HttpUriRequest request = sign(
                session,
                createBuilder().get(photoId))
                .param(
                        "fields",
                        "id,picture,source,width,height,link")
                .build();

        try {
            JSONObject jsonObject = executeRequest(request);
            return Photo.parse(jsonObject);
        } catch (JSONException e) {
            throw new IOException("Cannot parse JSON" + e);
        }
    }

    private static final String LIMIT_PARAM = "limit";
    /**
     * The page size used by all three looping overloads and also the step for their offsets.
     */
    private static final int DEFAULT_LIMIT = 5000;
}

/*
 * Exercises the Facebook client against the GraphStandIn server that Host.start runs, covering
 * sign-in through the dialog, session storage, reads of profiles, friends, albums and photos,
 * paging, writes read back, and refusal of a token the server did not issue. setUp signs in over
 * plain HTTP before each test, so the shared session already holds a valid token. Tests that go
 * through the Facebook wrapper pump the app with Host.runUntil and record the request and listener
 * callbacks in events. loginStages reads the "Facebook" log tag to see which sign-in stages ran.
 */
package com.zalvetia.android.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.webkit.WebView;

import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Friend;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.facebook.model.User;
import com.zalvetia.android.social.helper.RequestListener;

import de.solralor.fun.AppRunner;
import de.solralor.fun.Host;
import de.solralor.fun.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppRunner.class)
public class FacebookTest {

    private FacebookEngine engine;
    /**
     * Built with only the app settings; its access token is filled in by setUp.
     */
    private final FacebookSession session = new FacebookSession("app", "secret", "fbconnect://success", "user_photos");
    private final List<String> events = new ArrayList<>();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = Host.start().getBase();
        engine = new FacebookEngine();
        engine.create();
        // Redirects are not followed, so the Location header of the OAuth answer stays readable.
        // The token comes back in that header's fragment, and putting "?" before the fragment lets
        // Uri parse it as a query and pull out access_token.
        HttpURLConnection signIn = (HttpURLConnection) new URL(base + "dialog/oauth?redirect_uri=x").openConnection();
        signIn.setInstanceFollowRedirects(false);
        session.setAccessToken(Uri.parse("?" + Uri.parse(signIn.getHeaderField("Location")).getFragment()).getQueryParameter("access_token"));
    }

    /**
     * The request only records the token it ran with, and the listener records how it ended, so
     * events show whether the request ran before it was done or cancelled.
     */
    private void execute(Facebook facebook) {
        facebook.execute((engine, session) -> events.add("ran with " + session.getAccessToken()),
                new RequestListener.Default<FacebookSession, FacebookEngine>() {
                    @Override public void onPostExecute(FacebookEngine e, FacebookSession s) { events.add("done"); }
                    @Override public void onCancelled(FacebookEngine e, FacebookSession s) { events.add("cancelled"); }
                });
    }

    private static List<String> loginStages() {
        // Keeps the part of each log message before its first colon, which is the stage name.
        return ShadowLog.getLogsForTag("Facebook").stream().map(log -> log.msg.split(":")[0]).collect(Collectors.toList());
    }

    @Test
    public void signsInThroughTheDialogKeepsTheTokenAndClearingSignsOut() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(activity);
        execute(facebook);
        // The dialog's WebView has loaded the OAuth page, whose query is built from the
        // R.array.facebook settings; the scope joins the permissions with commas.
        Uri page = Uri.parse(shadowOf(Host.signInView()).getLastLoadedUrl());
        assertEquals(Arrays.asList("photo2fun-app-id", "fbconnect://success", "user_photos,publish_stream", "token"),
                Arrays.asList(page.getQueryParameter("client_id"), page.getQueryParameter("redirect_uri"),
                        page.getQueryParameter("scope"), page.getQueryParameter("response_type")));
        // Host.signIn plays the browser on that page; runUntil then pumps the service and looper
        // until the listener reports done.
        Host.signIn();
        Host.runUntil(() -> events.contains("done"));
        String token = ((FacebookSession) facebook.getSession()).getAccessToken();
        // The request ran once, with the token that sign-in produced, and only then was reported
        // done.
        assertEquals(Arrays.asList("ran with " + token, "done"), events);
        assertEquals(Arrays.asList("login started", "login form loaded", "login finished"), loginStages());
        // A second Facebook created on the same activity reads back the stored token without
        // signing in.
        Facebook next = new Facebook(R.array.facebook);
        next.create(activity);
        assertEquals(token, ((FacebookSession) next.getSession()).getAccessToken());
        // After clearSession, a fresh create finds no stored token and starts signed out.
        next.clearSession();
        next.create(activity);
        assertFalse(next.getSession().isLoggedIn());
    }

    @Test
    public void aCancelledOrRefusedSignInEndsTheRequestUnrun() throws Exception {
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(Robolectric.setupActivity(Activity.class));
        execute(facebook);
        // Cancelling the dialog ends the first request as cancelled without running it; the wait
        // is for that single event.
        ShadowDialog.getLatestDialog().cancel();
        Host.runUntil(() -> events.size() == 1);
        execute(facebook);
        WebView view = Host.signInView();
        // A redirect to the callback that carries error=access_denied is taken by the client (it
        // returns true) and counts as a failed sign-in, so the second request is cancelled too.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success?error=access_denied"));
        assertEquals(Arrays.asList("cancelled", "cancelled"), events);
        // Keeps only the stages that start with "login" and drops the other entries under the tag;
        // no login form was loaded here because signIn was never called.
        assertEquals(Arrays.asList("login started", "login canceled", "login started", "login failed"),
                loginStages().stream().filter(stage -> stage.startsWith("login")).collect(Collectors.toList()));
        assertFalse(facebook.getSession().isLoggedIn());
    }

    /**
     * Maps each item to one text field so a whole list can be compared in one assertion.
     */
    private static <T> List<String> map(List<T> list, Function<T, String> field) {
        return list.stream().map(field).collect(Collectors.toList());
    }

    @Test
    public void readsTheProfileAllFriendsAlbumsAndPhotos() throws Exception {
        User me = engine.user(session, "me");
        assertEquals(Arrays.asList("1001", "Anna Berg", "Anna", "Berg"),
                Arrays.asList(me.getId(), me.getName(), me.getFirstName(), me.getLastName()));
        // The picture address is built from the base and the user id; no request is needed for it.
        assertEquals(base + "1001/picture", engine.userPicture(session, "1001"));
        assertEquals(Arrays.asList("Ben Roth", "Cara Lind", "Dan Vogt"), map(engine.friends(session, "me"), Friend::getName));
        List<Album> albums = engine.albums(session, "me");
        assertEquals(Arrays.asList("Summer", "Empty", "Portraits"), map(albums, Album::getName));
        // Counts come back as text; the album named "Empty" has "0" photos and a null cover photo.
        assertEquals(Arrays.asList("3", "0", "1"), map(albums, Album::getCount));
        assertEquals(Arrays.asList("90002", null, "90007"), map(albums, Album::getCoverPhoto));
        assertEquals(Arrays.asList(base + "img/90002/source", base + "img/90003/source", base + "img/90004/source"),
                map(engine.getPhotoForAlbum(session, albums.get(0).getId()), Photo::getSource));
        Photo photo = engine.getPhoto(session, "90003");
        // Width and height are ints, and are turned into text so all four values fit one list.
        assertEquals(Arrays.asList("90003", base + "img/90003/picture", "240", "320"),
                Arrays.asList(photo.getId(), photo.getPicture(), "" + photo.getWidth(), "" + photo.getHeight()));
    }

    /**
     * Three refused calls in a row followed by one that succeeds show the refusals leave the
     * engine usable; the timeout turns a hang into a failure instead of a stalled build.
     */
    @Test(timeout = 20000)
    public void aTokenTheGraphDidNotIssueRaisesSocialException() throws Exception {
        String token = session.getAccessToken();
        session.setAccessToken("forged");
        for (int i = 0; i < 3; i++) {
            SocialException e = assertThrows(SocialException.class, () -> engine.albums(session, "me"));
            // The error is reported as an unexpected HTTP 400, and its message must not repeat the
            // token that was sent.
            assertTrue(e.getMessage().startsWith("UNEXPECTED: HTTP 400"));
            assertFalse(e.getMessage(), e.getMessage().contains("forged"));
        }
        // the refused calls' connections went back to the engine's client
        session.setAccessToken(token);
        assertEquals(3, engine.albums(session, "me").size());
    }

    @Test
    public void friendsAndAlbumPhotosSpanPages() throws Exception {
        List<Friend> friends = new ArrayList<>();
        // The paged form appends into the given list and returns whether more pages remain: offset
        // "0" with limit "2" adds two friends and returns true, offset "2" adds the last one and
        // returns false, giving three.
        assertTrue(engine.friends(session, friends, "me", "0", "2"));
        assertFalse(engine.friends(session, friends, "me", "2", "2"));
        assertEquals(3, friends.size());
        List<Photo> photos = new ArrayList<>();
        // Same paging for album 90001: two photos and then the third, in order.
        assertTrue(engine.getPhotoForAlbum(session, photos, "90001", "0", "2"));
        assertFalse(engine.getPhotoForAlbum(session, photos, "90001", "2", "2"));
        assertEquals(Arrays.asList("90002", "90003", "90004"), map(photos, Photo::getId));
    }

    /**
     * Encodes a blank bitmap of the given size as PNG, so the sizes read back after upload prove
     * which image was stored.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Reads a feed over plain HTTP rather than through the engine and returns the first entry of
     * its data array.
     */
    private JSONObject feed(String id) throws IOException, org.json.JSONException {
        URL url = new URL(base + id + "/feed?access_token=" + session.getAccessToken());
        return new JSONArray(new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8")).getString("data")).getJSONObject(0);
    }

    @Test
    public void writesAreReadBack() throws Exception {
        // Makes one write of each kind on user 1002: an album, a photo uploaded from bytes, a wall
        // photo uploaded from a file, a link post, and a feed entry about the added photo.
        Album album = engine.createAlbum(session, "1002", "Trip");
        Photo photo = engine.postPictureToAlbum(session, "beach", album.getId(), "image/png", png(30, 20));
        File file = File.createTempFile("wall", ".png");
        Files.write(file.toPath(), png(40, 10));
        Photo wall = engine.postPictureToWall(session, "wall", "1002", "image/png", file);
        // Only the target id, message and link are given; the remaining arguments are passed as
        // null.
        engine.post(session, "1002", "hello", null, "http://example.org/", null, null, null, null);
        JSONObject added = engine.postFeedAboutAddedPhoto(session, "added", photo.getId(),
                new JSONObject().put("name", "See"), "Trip", photo.getLink(), "about", "caption");

        Album read = engine.albums(session, "1002").get(0);
        // The new album is read back with one photo, and the uploaded photo is its cover.
        assertEquals(Arrays.asList("Trip", "1", photo.getId()), Arrays.asList(read.getName(), read.getCount(), read.getCoverPhoto()));
        Photo readPhoto = engine.getPhoto(session, photo.getId());
        // The read-back size matches the 30x20 PNG that was uploaded; the wall photo keeps its
        // width of 40.
        assertEquals(Arrays.asList(30, 20), Arrays.asList(readPhoto.getWidth(), readPhoto.getHeight()));
        assertEquals(40, engine.getPhoto(session, wall.getId()).getWidth());
        JSONObject post = feed("1002");
        assertEquals(Arrays.asList("hello", "http://example.org/"), Arrays.asList(post.getString("message"), post.getString("link")));
        JSONObject mine = feed("me");
        // The feed entry about the added photo is read back with the id the write returned and
        // with the photo as its attachment.
        assertEquals(Arrays.asList(added.getString("id"), "added", photo.getId()),
                Arrays.asList(mine.getString("id"), mine.getString("message"), mine.getString("object_attachment")));
    }

    /**
     * Lists every session field, secret and token included, so two sessions compare in one
     * assertion.
     */
    private static List<String> describe(FacebookSession s) {
        return Arrays.asList(s.getApplicationId(), s.getApplicationSecret(), s.getCallbackUrl(),
                Arrays.toString(s.getPermissions()), s.getAccessToken());
    }

    @Test
    public void sessionRoundTripsThroughPreferencesAParcelAndTheResources() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        // Before anything is written under the prefix, createFromPreferences returns null instead
        // of an empty session.
        assertNull(FacebookSession.CREATOR.createFromPreferences(preferences, "fb."));
        session.writeToPreferences(preferences, "fb.");
        assertEquals(describe(session), describe(FacebookSession.CREATOR.createFromPreferences(preferences, "fb.")));
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // Rewinds the parcel; without it reading would start after the data just written.
        parcel.setDataPosition(0);
        assertEquals(describe(session), describe(FacebookSession.CREATOR.createFromParcel(parcel)));
        FacebookSession fromResources = FacebookSession.CREATOR.createFromResources(
                RuntimeEnvironment.getApplication().getResources(), R.array.facebook);
        // A session built from resources has the app settings and two permissions but no token
        // yet.
        assertEquals(Arrays.asList("photo2fun-app-id", "photo2fun-app-secret", "fbconnect://success",
                "[user_photos, publish_stream]", null), describe(fromResources));
        fromResources.setAccessToken("");
        assertFalse(fromResources.isLoggedIn());
    }
}

/*
 * Drives the album list, photo grid and preview screens through Robolectric against GraphStandIn.
 * The tests check what rows and images the screens show and which intents and extras pass between
 * them. They also check how a RESULT_OK closes the screens and how a cancelled sign-in, a refused
 * token and missing extras are handled. setUp calls Host.start so each test gets a new
 * NetworkService, and start targets the intent at the screen class and runs the activity through
 * setup.
 */
package de.solralor.fun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetia.android.social.facebook.FacebookSession;

import de.solralor.fun.AppRunner;
import de.solralor.fun.Host;
import de.solralor.fun.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ScreensTest {

    private String base;

    @Before
    public void setUp() throws Exception {
        base = Host.start().getBase();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Album 90001 is the first seeded album; the frame id travels as a string extra.
     */
    private static Intent albumIntent() {
        return new Intent().putExtra("extra_album_id_to_show_photos", "90001").putExtra("facebook_frame_id_123d", "7");
    }

    @Test
    public void albumListSignsInShowsTheRowsAndOpensOnlyANonEmptyAlbum() throws Exception {
        FacebookAlbumActivity albums = start(FacebookAlbumActivity.class, new Intent().putExtra("facebook_frame_id_123d", "7"));
        Host.signIn();
        ListView list = albums.findViewById(R.id.album_list);
        Host.runUntil(() -> Host.covered(list));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.album_name)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.album_count)).getText() + " | "
                    + Host.shown(list.getChildAt(i), R.id.cover_album));
        }
        // Counts are shown as "Photos: N", and the empty album has no cover to show.
        assertEquals(Arrays.asList("Summer | Photos: 3 | true", "Empty | Photos: 0 | false", "Portraits | Photos: 1 | true"), rows);

        // Clicking the empty album only shows a toast and starts no screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("This album is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(albums).getNextStartedActivity());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult grid = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(FacebookShowAlbumPhotosActivity.class.getName(), grid.intent.getComponent().getClassName());
        // The grid gets the album id and the frame id unchanged.
        assertEquals(Arrays.asList("90001", "7"), Arrays.asList(grid.intent.getStringExtra("extra_album_id_to_show_photos"),
                grid.intent.getStringExtra("facebook_frame_id_123d")));

        // A cancelled grid leaves the album list open, while RESULT_OK closes it too, so a pick
        // closes the whole chain.
        shadowOf(albums).receiveResult(grid.intent, Activity.RESULT_CANCELED, null);
        assertFalse(albums.isFinishing());
        shadowOf(albums).receiveResult(grid.intent, Activity.RESULT_OK, null);
        assertTrue(albums.isFinishing());
    }

    @Test
    public void photoGridShowsThePhotosAndAPickStartsTheNextScreen() throws Exception {
        FacebookShowAlbumPhotosActivity photos = start(FacebookShowAlbumPhotosActivity.class, albumIntent());
        Host.signIn();
        GridView grid = photos.findViewById(R.id.photo_list);
        Host.runUntil(() -> Host.covered(grid));
        // Album 90001 has three photos, shown four to a row.
        assertEquals(Arrays.asList(3, 4), Arrays.asList(grid.getChildCount(), grid.getNumColumns()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is the progress dialog, already dismissed once the photos loaded.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(photos).getNextStartedActivity();
        assertEquals(PreviewMontageImageActivity.class.getName(), next.getComponent().getClassName());
        // The picked photo is passed on by its source URL, and the string frame id "7" arrives as
        // the int 7.
        assertEquals(base + "img/90003/source", next.getStringExtra("extra_bitmap_photo_to_show"));
        assertEquals(7, next.getIntExtra("extra_frame_id_to_show_photo", -1));
        // The grid reports RESULT_OK and finishes itself once the next screen is started.
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        assertTrue(photos.isFinishing());
    }

    @Test
    public void theNextScreenShowsThePickedPhoto() throws Exception {
        PreviewMontageImageActivity preview = start(PreviewMontageImageActivity.class, new Intent()
                .putExtra("extra_bitmap_photo_to_show", base + "img/90003/source").putExtra("extra_frame_id_to_show_photo", 7));
        ImageView image = preview.findViewById(R.id.preview_image_for_montage);
        Host.runUntil(() -> Host.shown(image, R.id.preview_image_for_montage));
        // 320 is the height of photo 90003.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aRefusedFetchShowsClearSessionSignsInAgainAndThenShowsTheErrorDialog() throws Exception {
        // Stores a session holding a token the server refuses, under the preference file and
        // prefix used here, so the album screen starts signed in with it.
        FacebookSession stale = FacebookSession.CREATOR.createFromResources(RuntimeEnvironment.getApplication().getResources(), R.array.facebook);
        stale.setAccessToken("forged");
        stale.writeToPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("facebook", 0), "facebook.");
        start(FacebookAlbumActivity.class, new Intent().putExtra("facebook_frame_id_123d", "7"));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Facebook session expired, please sign in again", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.signInView().isShown());
        // The refusal clears the stored token, shows the toast and opens the sign-in dialog again.
        assertNull(FacebookSession.CREATOR.createFromPreferences(
                RuntimeEnvironment.getApplication().getSharedPreferences("facebook", 0), "facebook.").getAccessToken());
        // the sign-in hands back a token that the Graph refuses too
        WebView view = Host.signInView();
        // Hands the client a callback whose fragment carries the same refused token, without the
        // HTTP sign-in; after this second refusal the screen shows the error dialog instead of
        // asking again.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success#access_token=forged");
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // the photo grid of an album that the Graph does not have, after a second sign-in
        ShadowAlertDialog.reset();
        start(FacebookShowAlbumPhotosActivity.class, new Intent().putExtra("extra_album_id_to_show_photos", "missing").putExtra("facebook_frame_id_123d", "7"));
        Host.signIn();
        Dialog first = ShadowDialog.getLatestDialog();
        // The first sign-in succeeds but the fetch for the unknown album fails, and a new dialog
        // replaces the first; after a second sign-in the error dialog appears.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != first);
        Host.signIn();
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void aCancelledSignInClosesTheScreen() throws Exception {
        FacebookAlbumActivity albums = start(FacebookAlbumActivity.class, new Intent().putExtra("facebook_frame_id_123d", "7"));
        // Cancelling the sign-in dialog must finish the album screen.
        ShadowDialog.getLatestDialog().cancel();
        Host.runUntil(albums::isFinishing);
    }

    @Test
    public void missingExtrasShowTheErrorDialogAndTheHeaderButtonCloses() {
        // Without the frame id extra the album screen shows its error dialog at once, and the
        // finish button in its header closes the screen.
        FacebookAlbumActivity albums = start(FacebookAlbumActivity.class, new Intent());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        albums.findViewById(R.id.finish).performClick();
        assertTrue(albums.isFinishing());
        ShadowAlertDialog.reset();
        start(FacebookShowAlbumPhotosActivity.class, new Intent());
        assertEquals("An error occurred", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // without the frame id no photo can be picked, so none is fetched
        start(FacebookShowAlbumPhotosActivity.class, new Intent().putExtra("extra_album_id_to_show_photos", "90001"));
        // The error alert is still the latest dialog of any kind, so no sign-in or progress dialog
        // opened after it.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
    }
}

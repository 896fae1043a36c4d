/*
 * Runs the app's main path in a single test and prints what each screen shows: the album list
 * after sign-in, the grid of the first non-empty album, the photo picked there, and the screen
 * that pick opens. Robolectric only records the activities a screen starts, so each step builds
 * the next screen from the intent the previous one recorded. Before reading a screen it waits with
 * Host.runUntil until its images have loaded.
 */
package de.solralor.fun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Photo;

import de.solralor.fun.ui.FacebookAlbumActivity;
import de.solralor.fun.ui.FacebookShowAlbumPhotosActivity;
import de.solralor.fun.ui.PreviewMontageImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches the album list as the launcher would, with a frame id, against the Graph
 * stand-in, and prints what the screens show. Run it with the README's start command.
 */
@RunWith(AppRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before the activity is built, so the system properties are set and no service
        // from an earlier test is reused.
        Host.start();
        // The frame id goes in as the string "7"; the picked-photo intent later carries it on as
        // an int.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FacebookAlbumActivity.class)
                .putExtra("facebook_frame_id_123d", "7");
        FacebookAlbumActivity albums = Robolectric.buildActivity(FacebookAlbumActivity.class, launch).setup().get();
        // signIn works on the latest dialog, which the album screen opened during setup.
        Host.signIn();
        ListView list = albums.findViewById(R.id.album_list);
        Host.runUntil(() -> Host.covered(list));
        // Stays -1 until it holds the index of the first album whose count is not "0"; with the
        // seeded Summer (3), Empty (0) and Portraits (1) it becomes 0, so at least one non-empty
        // album is needed.
        int first = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Album album = (Album) list.getAdapter().getItem(i);
            System.out.println("album: " + text(row, R.id.album_name) + " | " + text(row, R.id.album_count)
                    + " | " + (Host.shown(row, R.id.cover_album) ? "cover shown" : "no cover"));
            if (first < 0 && !"0".equals(album.getCount())) {
                first = i;
            }
        }
        list.performItemClick(list.getChildAt(first), first, first);
        // The album list starts the grid for a result; the recorded intent builds the grid screen.
        ShadowActivity.IntentForResult grid = shadowOf(albums).getNextStartedActivityForResult();
        ActivityController<FacebookShowAlbumPhotosActivity> photos =
                Robolectric.buildActivity(FacebookShowAlbumPhotosActivity.class, grid.intent).setup();
        GridView gridView = photos.get().findViewById(R.id.photo_list);
        Host.runUntil(() -> Host.covered(gridView));
        System.out.println("photos of " + ((Album) list.getAdapter().getItem(first)).getName() + ", "
                + gridView.getNumColumns() + " to a row:");
        for (int i = 0; i < gridView.getChildCount(); i++) {
            ImageView image = gridView.getChildAt(i).findViewById(R.id.photo_frame);
            System.out.println("photo: " + ((Photo) gridView.getAdapter().getItem(i)).getSource() + " | "
                    + ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x"
                    + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        }
        // Clicking a photo starts the next screen and records the intent with the photo's source
        // and the frame id.
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        Intent next = shadowOf(photos.get()).getNextStartedActivity();
        System.out.println("picked: " + next.getComponent().getClassName()
                + " extra_bitmap_photo_to_show=" + next.getStringExtra("extra_bitmap_photo_to_show")
                + " extra_frame_id_to_show_photo=" + next.getIntExtra("extra_frame_id_to_show_photo", -1));
        // Hands the grid's result code back to the album list, as Android would when the grid
        // finishes, so the print shows whether the list closes too.
        shadowOf(albums).receiveResult(grid.intent, shadowOf(photos.get()).getResultCode(), null);
        System.out.println("photo grid finished: " + photos.get().isFinishing()
                + ", album list finished: " + albums.isFinishing());
        PreviewMontageImageActivity preview = Robolectric.buildActivity(PreviewMontageImageActivity.class, next).setup().get();
        // shown looks the id up under the view it is given, so the whole decor view is passed.
        Host.runUntil(() -> Host.shown(preview.getWindow().getDecorView(), R.id.preview_image_for_montage));
        ImageView shown = preview.findViewById(R.id.preview_image_for_montage);
        System.out.println("next screen shows: " + ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
    }

    /**
     * Reads the text of one TextView in a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

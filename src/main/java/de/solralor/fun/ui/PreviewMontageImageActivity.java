/*
 * Loads the picture at the intent's address through the Backend, reusing a cached copy, and shows
 * it in the preview ImageView. Without an address it shows the error dialog and loads nothing.
 */
package de.solralor.fun.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import de.solralor.fun.R;

/**
 * Shows the photo picked for a frame: extra_bitmap_photo_to_show is its address,
 * extra_frame_id_to_show_photo the frame's id.
 */
public class PreviewMontageImageActivity extends Photo2FunActivity {

    /**
     * Read from the intent in onCreate, 0 when absent, and left for subclasses to use.
     */
    protected int frameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_montage);
        // final so that the anonymous callback can set the bitmap when it arrives.
        final ImageView image = (ImageView) findViewById(R.id.preview_image_for_montage);
        String source = getIntent().getStringExtra("extra_bitmap_photo_to_show");
        frameId = getIntent().getIntExtra("extra_frame_id_to_show_photo", 0);
        if (source == null) {
            showErrorDialog();
            return;
        }
        // useCache true: a copy already in the file cache is shown without a new download.
        getBackend().getBitmap(source, true, new AbstractBitmapNetworkRequestCallback(this) {

            @Override
            public void onSuccess(Bitmap response) {
                image.setImageBitmap(response);
            }
        });
    }
}

/*
 * Shows one album's photos in a grid. When a photo is tapped, it opens SelectAreaPhotoActivity or
 * PreviewMontageImageActivity, depending on R.bool.is_HD_version, passing the photo's source and
 * the frame id. onCreate reads the album and frame ids from the intent and starts
 * downloadPhotoList. Its listener loads each photo's bitmap from the local cache or through the
 * backend and then sets PhotoAdapter; on failure it clears the session and retries once before
 * showing an error. Picking a photo returns RESULT_OK to the album screen, so that screen closes
 * as well as this one.
 */
package de.solralor.fun.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import backend.LogUtils;
import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookEngine;
import com.zalvetia.android.social.facebook.FacebookSession;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;

import de.solralor.fun.R;
import de.solralor.fun.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookShowAlbumPhotosActivity extends Photo2FunActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = LogUtils.getLogTag(FacebookShowAlbumPhotosActivity.class);

    private GridView photoList;
    /**
     * Filled by getPhotoForAlbum, and null after a failed fetch. PhotoAdapter wraps this same
     * list.
     */
    private List<Photo> photos;
    private Facebook facebook;
    private PhotoAdapter adapter;
    private String albumId;
    /**
     * Kept as a string from the intent and parsed to an int only when a photo is picked.
     */
    private String frameId;
    /**
     * Set when a failed fetch has cleared the session and signed in again. A second failure then
     * shows the error dialog.
     */
    private boolean isRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // layout
        setContentView(R.layout.facebook_photo_layout);
        // Built before the extras check. When the extras are missing, the method returns before
        // create, so no request runs.
        facebook = new Facebook(R.array.facebook);
        photoList = (GridView) findViewById(R.id.photo_list);
        Bundle bundle = getIntent().getExtras();
        if(bundle == null){
            showErrorDialog();
            return;
        }
        photoList.setOnItemClickListener(this);
        albumId = bundle.getString("extra_album_id_to_show_photos");
        frameId = bundle.getString("facebook_frame_id_123d");

        // A missing id shows the dialog. No photo could be picked, so nothing is downloaded.
        if(albumId == null || frameId == null){
            showErrorDialog();
            return;
        }
        facebook.create(this);
        downloadPhotoList();
    }

    private void downloadPhotoList(){
        facebook.execute( new Request<FacebookSession, FacebookEngine>() {
            // A field of this Request object rather than a local of run. Each retry builds a new
            // Request, so the flag starts false again.
            boolean isErrorCaught =false;
            public void run(FacebookEngine engine, FacebookSession session) throws Exception {
                try {
                    // A fresh list is made for each attempt, and the engine fills it in place
                    // rather than returning one.
                    photos = new ArrayList<Photo>();
                    engine.getPhotoForAlbum(session, photos, albumId, "0", "5000");
                    Log.e(TAG,"Download album id " + albumId);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG,"IOException found album id is" + albumId);

                    isErrorCaught = true;
                    System.err.println(e.getLocalizedMessage());
                }
                catch (SocialException e) {
                    e.printStackTrace();
                    Log.e(TAG,"SocialException found");

                    isErrorCaught = true;
                    System.err.println(e.getLocalizedMessage());
                }finally{
                    // Only IOException or SocialException null the list. onPostExecute then clears
                    // the session and retries once.
                    if(isErrorCaught){
                        Log.e(TAG,"error caught. photos set null. reaction below.");
                        photos = null;
                    }
                }
            }
        }, new RequestListener.Default<FacebookSession, FacebookEngine>() {
            // A cancelled request closes the screen without an error dialog.
            public void onCancelled(FacebookEngine engine, FacebookSession session) {
                facebook.destroy();
                finish();
            }

            public void onPostExecute(FacebookEngine engine, FacebookSession session) {

                Log.e(TAG,"download album success. photos null? " + (photos==null));
                if(photos != null){
                    Log.e(TAG,"photos aren't null. Try download photos previews. It may take a while if there aren't in cache");
                    // For each photo try the cache first, otherwise download the preview
                    for(int i=0;i<photos.size();i++){
                        // The progress dialog opens only if there is at least one photo. An empty
                        // list skips the loop and only sets the adapter below.
                        if(i==0)showProgressDialog();
                        final int finalIPosition = i;
                        final Photo photo = photos.get(finalIPosition);
                        // The cache lookup uses the source URL. A hit skips the network entirely.
                        Bitmap temp = Utils.getBitmap(FacebookShowAlbumPhotosActivity.this, photo.getSource());
                        if ( temp == null) {
                            // On a cache miss, the picture URL is fetched, not the source URL.
                            getBackend().getBitmap(photo.getPicture(), true, new AbstractBitmapNetworkRequestCallback(FacebookShowAlbumPhotosActivity.this) {

                                @Override
                                public void onSuccess(Bitmap response) {
                                    // Only the reply for the last photo refreshes the grid and
                                    // closes the dialog. Replies for earlier photos only set their
                                    // own bitmap.
                                    if(finalIPosition==photos.size()-1){
                                        adapter.notifyDataSetChanged();
                                        dismissDialog();
                                    }
                                    photo.setBitmap(response);
                                }

                                @Override
                                public void onPostExecute() {
                                    // Runs on every reply, a failed one too, so the dialog closes.
                                    if(finalIPosition==photos.size()-1)dismissDialog();
                                }
                            });
                        } else {
                            // When the last photo is cached, the adapter is created here inside
                            // the loop, so the check after the loop finds it already set.
                            if ( finalIPosition == photos.size()-1) {
                                if (adapter == null){
                                    Log.e(TAG, "adapter is null. created");
                                    adapter = new PhotoAdapter(FacebookShowAlbumPhotosActivity.this,photos);
                                    photoList.setAdapter(adapter);
                                }
                                adapter.notifyDataSetChanged();
                                dismissDialog();
                            }
                            /*
                             * from cache
                             */
                            photo.setBitmap(temp);
                        }

                    }
                    // Covers the case where the last photo was not cached. The adapter is set now,
                    // and the async replies refresh it later.
                    if(adapter == null){
                        adapter = new PhotoAdapter(FacebookShowAlbumPhotosActivity.this,photos);
                        Log.e(TAG,"creating adapter");
                        Log.e(TAG,"adapter is null. created");
                        photoList.setAdapter(adapter);
                    }
                    Log.i(TAG,photos.size() + "");
                }else if (!isRetried) {
                    // A null list means the fetch failed. The first time, the session is cleared
                    // and the whole list is requested again with a new sign-in.
                    Toast.makeText(FacebookShowAlbumPhotosActivity.this, R.string.clear_session, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "yes, photos are null. cleaning session and try again...");
                    facebook.clearSession();
                    isRetried = true;
                    downloadPhotoList();
                } else {
                    // A second failed fetch shows the error dialog instead of retrying again.
                    showErrorDialog();
                }

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes photos directly because the adapter wraps the same list.
        Photo photo = photos.get(position);
        Log.i(TAG,"onItemClick" + photo.getId());

        Intent i = null;
        // The HD build sends the photo to area selection first, while other builds go straight to
        // the montage preview.
        if (getResources().getBoolean(R.bool.is_HD_version)) {
            i = new Intent(this,SelectAreaPhotoActivity.class);
        } else {
            i = new Intent(this,PreviewMontageImageActivity.class);
        }

        Log.i(TAG, photo.getSource());
        i.putExtra("extra_bitmap_photo_to_show", photo.getSource());
        // Integer.valueOf throws NumberFormatException if the frame id is not numeric.
        i.putExtra("extra_frame_id_to_show_photo", Integer.valueOf(frameId));
        startActivity(i);
        // The album screen started this one for a result, and RESULT_OK makes it close as well.
        setResult(Activity.RESULT_OK);
        facebook.destroy();
        finish();
    }
    private class PhotoAdapter extends ArrayAdapter<Photo>{
        private List<Photo> photos;
        private Context context;
        private int offset;

        public PhotoAdapter(Context context, List<Photo> objects) {
            super(context, R.layout.photo_item,objects);
            this.photos = objects;
            this.context = context;
            // Pixels subtracted from the screen width before it is split into grid cells.
            this.offset = context.getResources().getInteger(R.integer.facebook_photo_offset);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.photo_item, parent,false);
            }
            final Photo photo = photos.get(position);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final ImageView photoImage = (ImageView) convertView.findViewById(R.id.photo_frame);
            ViewGroup.LayoutParams params = photoImage.getLayoutParams();
            // Cells are square, a quarter of the screen width after the offset. For example, a
            // width of 1080 with an offset of 40 gives (1080-40)/4 = 260 px per side.
            params.width = ((metrics.widthPixels - offset) / 4);
            params.height = ((metrics.widthPixels - offset) / 4);
            photoImage.setLayoutParams(params);
            final View rowView = convertView;
            // The tag records which photo this recycled cell shows, so late callbacks can check
            // it.
            convertView.setTag(photo);
            // A bitmap already set on the Photo, from the cache or an earlier download, is shown
            // directly. Otherwise the full source image is requested.
            if(photo.getBitmap() != null){
                Log.w(TAG," photo not in cache");
                if(rowView.getTag().equals(photo)) {
                    photoImage.setImageBitmap(photo.getBitmap());
                }
            }else {

                getBackend().getBitmap(photo.getSource(), true, new AbstractBitmapNetworkRequestCallback(FacebookShowAlbumPhotosActivity.this) {

                    @Override
                    public void onSuccess(Bitmap response) {
                        // A null response is ignored, as is one for a cell that has been recycled
                        // for another photo.
                        if(response!=null&& rowView.getTag().equals(photo)){
                            photo.setBitmap(response);
                            photoImage.setImageBitmap(response);
                        }
                    }
                });
            }
            return convertView;
        }

    }
}

/*
 * Shows the albums of the session's "me" user in a list and opens a chosen album in
 * FacebookShowAlbumPhotosActivity, passing on the frame id from the launching intent. onCreate
 * reads that id, creates the client and starts downloadAlbums. Its listener either fills the list
 * through AlbumAdapter or clears the session and retries once before showing an error. The first
 * getView for an album with a cover starts one DownloadPhotoTask over all albums. The task stores
 * cover photo metadata in photoMap and refreshes the adapter, so rows can then fetch their cover
 * bitmaps. A RESULT_OK from the photo screen destroys the client and closes this screen too.
 */
package de.solralor.fun.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import backend.LogUtils;
import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookEngine;
import com.zalvetia.android.social.facebook.FacebookSession;
import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;
import com.parse.facebook.Util;

import de.solralor.fun.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class FacebookAlbumActivity extends Photo2FunActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = LogUtils.getLogTag(FacebookAlbumActivity.class);

    private ListView albumsList;
    /**
     * Result of the last album fetch, and null after a failed one. AlbumAdapter wraps this same
     * list, so list positions in onItemClick index it directly.
     */
    private List<Album> albums;
    private Facebook facebook;
    private AlbumAdapter adapter;
    /**
     * Taken from the launching intent and forwarded unchanged to the photo screen.
     */
    private String frameId;
    /**
     * Cover photo metadata from DownloadPhotoTask, keyed by photo id. It is filled in
     * onProgressUpdate and read by AlbumAdapter.getView.
     */
    private HashMap<String, Photo> photoMap;
    /**
     * Request code that onActivityResult matches, to close this screen once a photo has been
     * picked.
     */
    private static final int ALBUM_PHOTO_REQUEST = 1;
    /**
     * Created at most once per activity, on the first getView for an album with a cover. While it
     * is non-null, no further task starts.
     */
    private DownloadPhotoTask task;
    /**
     * Set when a failed fetch has cleared the session and signed in again. A second failure then
     * shows the error dialog.
     */
    private boolean isRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout
        setContentView(R.layout.facebook_album_layout);
        initButtons();
        // When the frame id extra is missing, the error dialog is shown, but setup below still
        // runs and frameId stays null.
        if (getIntent().getExtras() != null) {
            if ( getIntent().getExtras().getString("facebook_frame_id_123d") != null ) {
                frameId = getIntent().getExtras().getString("facebook_frame_id_123d");
            }else {
                showErrorDialog();
            }
        } else {
            showErrorDialog();
        }
        Util.logd(TAG,"Facebook Constructor");
        Log.d(TAG,"Facebook Constructor");
        albumsList = (ListView) findViewById(R.id.album_list);
        // The client is built from the R.array.facebook resource, and create is called on it
        // before downloadAlbums issues its request.
        facebook = new Facebook(R.array.facebook);
        albumsList.setOnItemClickListener(this);
        photoMap = new HashMap<>();
        Util.logd(TAG,"Facebook creation");
        Log.d(TAG,"Facebook creation");
        facebook.create(this);

        downloadAlbums();
    }

    /**
     * Fetches the albums of "me" through the library's request runner. On IOException or
     * SocialException the session is cleared and albums becomes null, which onPostExecute reads as
     * a signal to try again, once.
     */
    private void downloadAlbums() {
        // Start downloading the user's albums; on failure the albums are reset to null
        facebook.execute( new Request<FacebookSession, FacebookEngine>() {
            // Runs inside the library's request runner and writes the albums field, which the
            // listener's onPostExecute reads afterwards.
            public void run(FacebookEngine engine, FacebookSession session) throws Exception {
                // Only the two caught exception types set this flag. Any other exception leaves
                // run with albums unchanged.
                boolean isErrorCaught = false;
                try {
                    Log.e(TAG,"try download ablums");

                    albums = engine.albums(session,"me");
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG,"error download albums. Error IOException occurred.");

                    isErrorCaught = true;
                    Log.e(TAG,String.valueOf(e.getLocalizedMessage()));
                    // The session is cleared here and again in onPostExecute, so the retry request
                    // has to sign in anew.
                    facebook.clearSession();
                    System.err.println(e.getLocalizedMessage());
                }
                catch (SocialException e) {
                    e.printStackTrace();
                    Log.e(TAG,"error download albums. Error SocialException occurred.");

                    isErrorCaught = true;
                    Log.e(TAG,e.getLocalizedMessage());
                    facebook.clearSession();
                    System.err.println(e.getLocalizedMessage());
                } finally {
                    if(isErrorCaught){
                        Log.e(TAG,"error occurr. set albums null");
                        albums = null;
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
                // Null means the fetch failed. The first time, the session is cleared again and the
                // whole download restarts with a new sign-in. A second failure shows the error.
                if(albums == null && !isRetried){
                    Log.e(TAG,"albums sre null. session will be cleared and trying again");
                    Toast.makeText(FacebookAlbumActivity.this,R.string.clear_session, Toast.LENGTH_SHORT).show();
                    facebook.clearSession();
                    isRetried = true;
                    downloadAlbums();
                } else if (albums == null) {
                    showErrorDialog();
                } else if ( albums.size() != 0) {
                    Log.e(TAG,"albums aren't null. set there to adapter");
                    adapter = new AlbumAdapter(FacebookAlbumActivity.this,albums);
                    albumsList.setAdapter(adapter);
                    Log.i(TAG,albums.size() + "");
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The album count arrives as a string. A null or "0" count only shows a toast and opens
        // nothing.
        if(albums.get(position).getCount() == null || albums.get(position).getCount().equals("0")){
            Toast.makeText(this, R.string.empty_album, Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(this,FacebookShowAlbumPhotosActivity.class);
            if(albums.get(position).getId() == null){
                showErrorDialog();
            }
            intent.putExtra("extra_album_id_to_show_photos", albums.get(position).getId());
            intent.putExtra("facebook_frame_id_123d",frameId);
            // Started for a result so that the photo screen's RESULT_OK comes back to
            // onActivityResult here.
            startActivityForResult(intent, ALBUM_PHOTO_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means a photo was picked and the next screen has already started, so this
        // album list closes as well.
        if(requestCode == ALBUM_PHOTO_REQUEST && resultCode == Activity.RESULT_OK){
            facebook.destroy();
            finish();
        }
    }

    /**
     * Each row shows the album name, its photo count and its cover. Covers load lazily through
     * photoMap and are kept on the Album via setBitmap, so later getView calls reuse them.
     */
    private class AlbumAdapter extends ArrayAdapter<Album>{

        Context context;
        List<Album> albums;

        public AlbumAdapter(Context context, List<Album> objects) {
            super(context, R.layout.album_item,objects);
            this.albums = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.album_item, parent,false);
            }
            final Album album = albums.get(position);
            // The first row with a cover starts one task over every album. Later rows depend on
            // that task's progress refreshes.
            if(album.getCoverPhoto() != null && task==null){
                task = new DownloadPhotoTask();
                task.execute(albums.toArray(new Album[albums.size()]));
            }

            final ImageView coverImage = (ImageView) convertView.findViewById(R.id.cover_album);
            final View rowView = convertView;
            ((TextView)convertView.findViewById(R.id.album_name)).setText(album.getName());
            // Integer.parseInt throws NumberFormatException for a count that is not a number. An
            // empty album's row shows "0" and is marked not clickable.
            if(album.getCount() == null || Integer.parseInt(album.getCount())==0) {
                ((TextView)convertView.findViewById(R.id.album_count)).setText(getString(R.string.album_count_string,"0"));
                convertView.setClickable(false);
            }
            else{
                ((TextView)convertView.findViewById(R.id.album_count)).setText(getString(R.string.album_count_string, album.getCount()));
            }
            // The tag records which album this recycled row currently shows. The async callback
            // checks it before writing the image.
            convertView.setTag(album);
            if(album.getBitmap() != null){
                coverImage.setImageBitmap(album.getBitmap());
            }else{
                // Cleared first, so a recycled row does not keep showing the previous album's
                // cover while this one loads.
                coverImage.setImageBitmap(null);
                if(album.getCoverPhoto() != null){
                    // No entry yet means the task has not delivered this cover. Its
                    // onProgressUpdate calls notifyDataSetChanged, which runs getView again for
                    // another try.
                    if ( photoMap.containsKey(album.getCoverPhoto()))
                        getBackend().getBitmap(photoMap.get(album.getCoverPhoto()).getPicture(), false,
                                new AbstractBitmapNetworkRequestCallback(context) {

                                    @Override
                                    public void onSuccess(Bitmap response) {
                                        // The result is dropped if the row has been recycled for
                                        // another album in the meantime.
                                        if(rowView.getTag().equals(album)) {
                                            album.setBitmap(response);
                                            coverImage.setImageBitmap(response);
                                        }
                                    }
                                });
                }
            }
            return convertView;
        }

    }

    /**
     * Fetches cover photo metadata for each album in the background and publishes each Photo as
     * soon as it arrives.
     */
    private class DownloadPhotoTask extends AsyncTask<Album, Photo, Photo>{

        @Override
        protected Photo doInBackground(Album... params) {
            if(params.length == 0)return null;
            // If the engine is not created, nothing is fetched and null is returned.
            if(facebook.getEngine().isCreated()){
                for (Album album : params) {
                    if(album == null || album.getCoverPhoto() == null || album.getCoverPhoto().length() ==0)continue; //there is no cover picture for this album
                    // Download photo metada and read data from server.
                    try {
                        Log.e(TAG,"cover photo link : "+album.getCoverPhoto());
                        Photo photo = facebook.getEngine().getPhoto((FacebookSession) facebook.getSession(),album.getCoverPhoto());
                        publishProgress(photo);
                    }   catch (Exception e) {
                        Log.e(TAG,String.valueOf(e.getLocalizedMessage()));
                        Log.e(TAG,"exception occurr while downloading picture id " + album.getCoverPhoto());
                        Log.e(TAG,"if error occurr, cover will not be shown");
                    }
                }
            }else{
                Log.e(TAG,"facebook not created");
                return null;
            }

            // The value returned is not read; onPostExecute only refreshes the adapter.
            return new Photo();
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if(values.length == 0)showErrorDialog();
            // Keyed by photo id, which getView matches against the album's cover photo value.
            photoMap.put(values[0].getId(), values[0]);
            adapter.notifyDataSetChanged();
        };

        @Override
        protected void onPostExecute(Photo result) {
            adapter.notifyDataSetChanged();
        };
    }
}

/*
 * Shows one photo in a zoomable view and picks its source from the launching intent's extras. If
 * "tag" is present it shows a local file, if "url" is present it shows a remote image, and
 * otherwise it shows a face sample file. For a URL, a background task gets an auth token and
 * builds an OkHttp client that adds a bearer header to each request. Back on the main thread, a
 * new Picasso instance built on that client loads the image. The Picasso instance is kept in a
 * field so onDestroy can shut it down.
 */
package com.galvinor.datacapture.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PhotoView extends _AppCompatActivity {

    private String photoUrl;
    private ImageView photoImage;
    private ProgressBar progressBar;
    private PhotoViewAttacher attacher;
    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);
        Bundle bundle = getIntent().getExtras();
        // The "nama" extra becomes the toolbar title; getExtras() is used without a null check, so
        // the launching intent must carry extras.
        prepareToolbar(bundle.getString("nama"));

        photoImage = findViewById(R.id.foto);
        // The attacher adds pinch zoom to the ImageView, and update() makes it re-read the view's
        // current drawable.
        attacher = new PhotoViewAttacher(photoImage);
        attacher.update();

        // "tag" is checked before "url", so an intent carrying both shows the local file. Both
        // local branches read the "filename" extra.
        if (getIntent().hasExtra("tag")) {
            Bitmap bitmap = Utils.getFotoRiwayatAbsen(this, bundle.getString("filename"));
            photoImage.setImageBitmap(bitmap);
        } else if (getIntent().hasExtra("url")) {
            photoUrl = bundle.getString("url");

            // The spinner is looked up only in the URL branch, which is the only path whose
            // Picasso callbacks hide it.
            progressBar = findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);

            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
            // queueing on the default serial executor.
            new LoadPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Bitmap bitmap = Utils.getFaceSample(this, bundle.getString("filename"));
            photoImage.setImageBitmap(bitmap);
        }
    }

    // Fetches an auth token, then loads the photo from the URL with an authorized client
    private class LoadPhotoTask extends AsyncTask<String, Void, Integer> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs those two in that order.
         */
        private OkHttpClient httpClient;
        private String[] tokens;

        protected void onPreExecute() {
            // Allocated on the main thread before the background step starts. The array is passed
            // to Utils.getAuthToken, and the interceptor reads only slot 0 as the bearer token.
            tokens = new String[2];
        }

        protected Integer doInBackground(String... urls) {
            // Runs off the main thread with the username taken from App.mainActivity.
            Utils.getAuthToken(PhotoView.this,  App.mainActivity.username, tokens);
            httpClient = Utils.OkHttpBuilderInit()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request original = chain.request();

                            // The token is read from tokens[0] each time a request passes through,
                            // not when the client is built. The method and body are copied from
                            // the original request.
                            Request request = original.newBuilder()
                                    .addHeader("Authorization", "Bearer " + tokens[0])
                                    .addHeader("Content-Type", "application/json")
                                    .method(original.method(), original.body())
                                    .build();

                            return chain.proceed(request);
                        }
                    })
                    .build();
            return 3;
        }

        protected void onPostExecute(Integer result) {
            // Runs on the main thread once the client exists. A dedicated Picasso is built so its
            // downloads go through the authorized client.
            Picasso.Builder builder = new Picasso.Builder(PhotoView.this);
            builder.downloader(new OkHttp3Downloader(httpClient));
            picasso = builder.build();

            RequestCreator requestCreator = picasso.load(photoUrl);
            // fit() waits until the ImageView is measured and scales to its bounds, and
            // centerInside keeps the aspect ratio. nopic is shown if loading fails.
            requestCreator.fit();
            requestCreator.centerInside();
            requestCreator.error(R.drawable.nopic);
            requestCreator.into(photoImage, new Callback() {
                // Both callbacks hide the spinner; only this one also calls attacher.update() again.
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    // Makes the zoom bounds match the newly loaded image.
                    attacher.update();
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        // After the base toolbar-back handling, Utils._finish closes this screen.
        Utils._finish(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen's own image loader and its threads end with it.
        if (picasso != null) picasso.shutdown();
    }

}

/*
 * Binds rows from string maps and loads one picture per row. Each row carries an image URL in a
 * text view. getView reads that URL after SimpleAdapter binds it and starts a new
 * DownloadImageTask for the row's ImageView. The task downloads and decodes the picture off the
 * main thread, then places it on that ImageView on the UI thread.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.design.R;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class imagesAdapter extends SimpleAdapter {

    Context context;
    ImageView immagine;
    TextView image;
    String url_immagine;
    Bitmap img_url = null;

    private static sysConfig sysconfvar = new sysConfig();
    private static metodiBase mB = new metodiBase();




    /**
     * Binding of map keys to view ids is left entirely to SimpleAdapter.
     */
    public imagesAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context = context;


    }


    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        view = super.getView(position, view, parent);
        HashMap<String, String> data = (HashMap<String, String>) this.getItem(position);

        // This id comes from the support design library's R class. The ImageView id on the next
        // line comes from the app's R class.
        this.image = (TextView) view.findViewById(R.id.image);
        this.immagine = (ImageView) view.findViewById(com.albelor.affittieservizi.agenziaaffittieservizi.R.id.immagine);

        this.url_immagine = image.getText().toString();
        Log.d("url_img", this.url_immagine);

        // A new task starts on every bind, including rebinds of a reused view. Each task keeps its
        // own ImageView reference.
        new DownloadImageTask(immagine).execute(url_immagine);


        return view;

    }




    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        // The row's own view and picture, so a later row does not change them.
        ImageView immagine;
        Bitmap img_url = null;

        DownloadImageTask(ImageView immagine) {
            this.immagine = immagine;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Only the first URL is used, and the stream is closed when the block exits.
            try (InputStream in = new URL(urls[0]).openStream()) {
                Log.d("url_img_func", urls[0]);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Each dimension is divided by 8, so 64 times fewer pixels: a 1600x1200 image
                // decodes as 200x150.
                options.inSampleSize = 8;
                img_url = BitmapFactory.decodeStream(in, null, options);


            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            // Returns true even after a failure. In that case img_url stays null, and
            // onPostExecute clears the image.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the view may be touched here.
            immagine.setImageBitmap(img_url);
        }
    }




}

/*
 * RecyclerView adapter that shows one image per layoutRecImages item. Picasso loads each image
 * into the holder's ImageView, from the item's URL or from a drawable when the URL is empty.
 * Creating a view holder reloads the stored credentials into the class's static sysConfig. Binding
 * relaxes the main thread's StrictMode policy. View type and item id both equal the position.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;
import com.squareup.picasso.Picasso;

import java.util.List;

public class listaImagesRec extends RecyclerView.Adapter<listaImagesRec.MyViewHolder> {

    /**
     * Reassigned on every bind, so it holds the URL bound last, not a per-row value.
     */
    public String url_immagine;
    public Bitmap img_url = null;
    private List<layoutRecImages> imagesList;
    private Context context;

    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();


    /**
     * Inner, non-static class, so it reads the outer adapter's context in its constructor.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        Button btnTipiace, btnMipiace, btnPrenotaVisita;

        public MyViewHolder(View view) {
            super(view);

            // Credentials are reread from preferences each time a holder is created, with the same
            // defaults as the list adapter.
            SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
            configVars.username = prefs.getString("username", "user");
            configVars.password = prefs.getString("password", "no_psw");

            image = (ImageView) itemView.findViewById(R.id.immagine2);

        }


    }


    public listaImagesRec(Context context,  List<layoutRecImages> imagesList) {
        this.imagesList = imagesList;
        this.context = context;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.line_lista_images_rec, parent, false);

        return new MyViewHolder(itemView);
    }


    int altezzaLL = 0;
    int incr = 0;

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // consente operazioni di rete sul thread principale
        if (android.os.Build.VERSION.SDK_INT>9) {
            // The permissive policy stays in force on the calling thread after this method
            // returns, for all later work on that thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        this.url_immagine = imagesList.get(position).getImage();
        Log.d("recIMG", this.url_immagine);

        // An empty URL shows the noimg drawable. A null URL throws a NullPointerException at this
        // equals call.
        if (url_immagine.equals("")){
            Picasso.with(context).load(R.drawable.noimg).into(holder.image);
        }

        else {
            // Picasso loads asynchronously. A new load into the same ImageView replaces any
            // earlier request for that view.
            Picasso.with(context).load(url_immagine).into(holder.image);
        }



    }


    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever items shift.
        return position;
    }

    // Return the view type of the item at position for the purposes of view recycling.

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so holders are never reused across positions. For
        // example, 20 images give 20 view types.
        return position;
    }

}

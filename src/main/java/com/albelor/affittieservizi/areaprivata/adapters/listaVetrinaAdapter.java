/*
 * Binds each row of a property showcase list from string maps, wires the row's buttons to server
 * requests and starts a background image download. getView reads the row's values back from hidden
 * TextViews that SimpleAdapter has just filled, and sets badges, margins and button states from
 * them. It also copies the stored username and password into the static configuration, which the
 * background tasks read when they run. Many fields hold only the most recently bound row, so each
 * AsyncTask copies what it needs when it is created, and click handlers read values from their own
 * row's view at click time.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.DettaglioImmobile;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class listaVetrinaAdapter extends SimpleAdapter {
    /**
     * Static, so every adapter instance and every task share one configuration; getView overwrites
     * its username and password on each call.
     */
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    /**
     * These row fields are rewritten on every getView call, so after binding they describe only
     * the last row bound; code that runs later uses its own copies or its row's view instead.
     */
    TextView image;
    String requestID;
    /**
     * Either 0 or 1: set to 1 when the row is new or seen, then used as a multiplier for the two
     * top margins.
     */
    int altezzaLL = 0;
    Button btnPrenotaVisita;
    TextView property_id;
    TextView agency_id;
    TextView nuovo;
    TextView visto;
    TextView str_str_nuovo;
    TextView prenota_visita;
    String str_visto;
    String str_nuovo;
    String str_prenota_visita;
    String str_mi_piace;
    TextView str_str_visto;
    TextView mi_piace;
    Button btnMipiace;
    Button btnTipiace;
    TextView request_id;
    LinearLayout linea_dati;
    LinearLayout dati_fine;
    String id_mipiace;
    ImageView immagine;
    ImageView immagine2;
    String url_immagine;
    TextView str_image;
    Bitmap img_url;
    Bitmap savedImage = null;

    ImageButton btnVai;
    List<HashMap<String, String>> valoriLista;
    JSONArray returnMipiace = null;
    Context context;
    String str_property_id;
    String str_agency_id;
    String str_request_id;
    String id;
    Map<String, Object> params = new LinkedHashMap<String,Object>();


    /**
     * The same list object is handed to the superclass and kept in valoriLista, so both refer to
     * one list.
     */
    public listaVetrinaAdapter(Context context, List<HashMap<String,String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context=context;
        this.valoriLista = items;

    }





    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        // Reread on every bind with fallback defaults, so the tasks started from this row send the
        // values stored at the latest bind.
        SharedPreferences settings = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
        configVars.username = settings.getString("username", "user");
        configVars.password = settings.getString("password", "no_psw");
        // Counts binds across all adapter instances, since configVars is static.
        configVars.inc_lista_immobili +=1;
        // Reset on each call because the field outlives the row; without it, a row with neither
        // flag would keep the previous row's margin.
        altezzaLL = 0;
        // SimpleAdapter fills the row's views from the map, including hidden TextViews, and the
        // code below reads the row's data back from those views.
        View view = super.getView(position, convertView, parent);
        final HashMap<String,String> item = (HashMap<String,String>)getItem(position);

        request_id = (TextView) view.findViewById(R.id.request_id);
        str_request_id = request_id.getText().toString();


        linea_dati = (LinearLayout) view.findViewById(R.id.linea_dati);
        dati_fine = (LinearLayout) view.findViewById(R.id.dati_fine);
        btnVai = (ImageButton) view.findViewById(R.id.btnVai);
        image = (TextView) view.findViewById(R.id.image);


        str_image = (TextView) view.findViewById(R.id.str_image);

        immagine = (ImageView) view.findViewById(R.id.immagine);

        // The image TextView holds the picture's URL, which DownloadImageTask opens.
        url_immagine = image.getText().toString();

        id = ((TextView) view.findViewById(R.id.id)).getText().toString();
        requestID = ((TextView) view.findViewById(R.id.request_id)).getText().toString();


        // Downloads the image off the UI thread, then shows the copy saved on internal storage
        immagine2 = (ImageView) view.findViewById(R.id.immagine2);
        // Must come after url_immagine, id, requestID and both image views are set, because the
        // task copies those fields when it is constructed.
        new DownloadImageTask().execute();



        property_id = (TextView) view.findViewById(R.id.id);
        str_property_id = property_id.getText().toString();

        agency_id = (TextView) view.findViewById(R.id.agency_id);
        str_agency_id = agency_id.getText().toString();

        nuovo = (TextView) view.findViewById(R.id.nuovo);
        str_nuovo = nuovo.getText().toString();
        str_str_nuovo = (TextView) view.findViewById(R.id.str_nuovo);
        // Only the exact text "1" shows the badge; any other value hides it.
        if (str_nuovo.equals("1")) {
            altezzaLL = 1;
            str_str_nuovo.setVisibility(View.VISIBLE);
        } else {
            str_str_nuovo.setVisibility(View.GONE);
        }

        visto = (TextView) view.findViewById(R.id.visto);
        str_visto = visto.getText().toString();
        str_str_visto = (TextView) view.findViewById(R.id.str_visto);
        if (str_visto.equals("1")) {
            altezzaLL = 1;
            str_str_visto.setVisibility(View.VISIBLE);
        } else {
            str_str_visto.setVisibility(View.GONE);
        }

        // If either flag is "1", both blocks are pushed down by a 50 px top margin. Otherwise they
        // have none.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)linea_dati.getLayoutParams();
        layoutParams.topMargin = 50 * altezzaLL;
        linea_dati.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) dati_fine.getLayoutParams();
        layoutParams2.topMargin = 50 * altezzaLL;
        dati_fine.setLayoutParams(layoutParams2);

        prenota_visita = (TextView) view.findViewById(R.id.prenota_visita);
        str_prenota_visita = prenota_visita.getText().toString();
        btnPrenotaVisita = (Button) view.findViewById(R.id.btnPrenotaVisita);
        // Text "1" gives the inactive style: white background, disabled, fixed label. Otherwise
        // the button is coloured and clickable, and its label is left unchanged.
        if (str_prenota_visita.equals("1")) {
            btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.bianco));
            btnPrenotaVisita.setEnabled(false);
            btnPrenotaVisita.setText("Prenota visita");
            btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.colorButton));
        } else {
            btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.colorButton));
            btnPrenotaVisita.setEnabled(true);
            btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.bianco));
        }

        // Applies the inactive style immediately, so the button cannot be clicked again while the
        // request runs.
        btnPrenotaVisita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPrenotaVisita = (Button) view.findViewById(R.id.btnPrenotaVisita);
                btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.bianco));
                btnPrenotaVisita.setEnabled(false);
                btnPrenotaVisita.setText("Prenota visita");
                btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.colorButton));

                id_mipiace = ((TextView) view.findViewById(R.id.id)).getText().toString();

                // Property id goes first and request id second, matching args[0] and args[1] in
                // the task; both are read from this row's view because the adapter fields may
                // describe another row by now.
                new clickPrenotaVisita().execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());
            }
        });

        btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
        btnTipiace = (Button) view.findViewById(R.id.btnTipiace);

        mi_piace = (TextView) view.findViewById(R.id.mi_piace);
        str_mi_piace = mi_piace.getText().toString();
        // Any value other than exactly "0" shows btnTipiace, and only "0" shows btnMipiace, so
        // exactly one of the pair is visible.
        if (!str_mi_piace.equals("0")) {
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        } else {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }

        // Swaps the buttons before the request and points the adapter fields at this row's
        // buttons, which clickMiPiace copies when it is constructed.
        btnMipiace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
                btnTipiace = (Button) view.findViewById(R.id.btnTipiace);

                btnMipiace.setVisibility(View.GONE);
                btnTipiace.setVisibility(View.VISIBLE);

                id_mipiace = ((TextView) view.findViewById(R.id.id)).getText().toString();

                new clickMiPiace().execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());
            }
        });

        // Reverse of the like click: shows btnMipiace again and sends piace 0 through
        // clickNonPiace.
        btnTipiace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
                btnTipiace = (Button) view.findViewById(R.id.btnTipiace);

                btnMipiace.setVisibility(View.VISIBLE);
                btnTipiace.setVisibility(View.GONE);

                id_mipiace = ((TextView) view.findViewById(R.id.id)).getText().toString();

                new clickNonPiace().execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());
            }
        });


        // Opens the detail screen with this row's id, request id and agency id, read at click
        // time, plus Vetrina "1".
        btnVai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                String idb = ((TextView) view.findViewById(R.id.id)).getText().toString();
                String requestIDb = ((TextView) view.findViewById(R.id.request_id)).getText().toString();
                String agencyIDb = ((TextView) view.findViewById(R.id.agency_id)).getText().toString();

                Intent intent = new Intent(context, DettaglioImmobile.class);
                intent.putExtra("id", idb);
                intent.putExtra("request_id", requestIDb);
                intent.putExtra("agency_id", agencyIDb);
                intent.putExtra("Vetrina", "1");
                context.startActivity(intent);
            }
        });

        return view;
    }


    /**
     * Writes the bitmap as a PNG at quality 100 into the app-private imageDir, which getDir
     * creates if needed, replacing any file of the same name. For id "12" and request id "7" the
     * file is 12_7.png. Returns the directory path, not the file path.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String id, String requestID){

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,id + "_" + requestID+".png");

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            // Errors are only logged; the method still returns the directory path.
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }


    /**
     * Reads the file that saveToInternalStorage writes for the same id and request id, so both
     * methods must build the name the same way.
     */
    private Bitmap loadImageFromStorage(String id, String requestID)
    {
        // If the file is missing, null is returned.
        Bitmap savedImage = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File f=new File(directory, id + "_" + requestID+".png");
        try (FileInputStream in = new FileInputStream(f)) {
            // decodeStream returns null when the file cannot be decoded as an image.
            savedImage = BitmapFactory.decodeStream(in);

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return savedImage;
    }


    /**
     * Downloads one row's image off the UI thread and saves it, then sets both of that row's image
     * views on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        // The row's own values and views, read when getView starts the task.
        String url_immagine = listaVetrinaAdapter.this.url_immagine;
        String id = listaVetrinaAdapter.this.id;
        String requestID = listaVetrinaAdapter.this.requestID;
        ImageView immagine = listaVetrinaAdapter.this.immagine;
        ImageView immagine2 = listaVetrinaAdapter.this.immagine2;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        Bitmap img_url;

        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * The URL comes from the copied field, since getView calls execute() with no arguments.
         */
        protected Boolean doInBackground(String... urls) {

            try (InputStream in = new URL( url_immagine).openStream()) {
                img_url = BitmapFactory.decodeStream(in);
                saveToInternalStorage(img_url, id, requestID);
            } catch (Exception e) {
                // Any failure, such as a bad URL or no network, falls back to the bundled noimg
                // picture. The fallback is not saved, so immagine2 then gets an earlier saved file
                // or null.
                img_url = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg);
                Log.e("ErrorXYZ", e.getMessage());
                e.printStackTrace();
            }

            // The result is always true, whatever happened above.
            return true;
        }

        protected void onPostExecute(Boolean file_url) {
            // immagine shows the decoded download or the fallback, and immagine2 shows the copy
            // read back from disk.
            immagine.setImageBitmap(img_url);
            immagine2.setImageBitmap(loadImageFromStorage(id, requestID));
        }
    }

    /**
     * Posts the clicked row's ids to the configured url_prenota_visita; the result of getUrlObj is
     * discarded and onPostExecute does nothing.
     */
    class clickPrenotaVisita extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }



        @Override
        protected String doInBackground(String... args) {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            // property_id and request_id come from the row that was clicked. agency_id is always
            // the fixed "1110", not the row's value.
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "1");
            params.put("agency_id", "1110");

            mB.getUrlObj(configVars.url_prenota_visita, params);

            return null;
        }


        protected void onPostExecute(String file_url) {

        }


    }

    /**
     * Sends piace 1 for the clicked row to url_mi_piace.
     */
    class clickMiPiace extends AsyncTask<String, String, String> {
        // The clicked row's buttons, which the click handler has just looked up.
        Button btnMipiace = listaVetrinaAdapter.this.btnMipiace;
        Button btnTipiace = listaVetrinaAdapter.this.btnTipiace;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }



        @Override
        protected String doInBackground(String... args) {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "1");
            // piace is put as an Integer while the other values are strings; clickNonPiace sends 0
            // the same way.
            params.put("piace", 1);
            params.put("agency_id", "1110");
            mB.getUrlObj(configVars.url_mi_piace, params);

            return null;
        }

        /**
         * Repeats the visibility the click handler already applied, on the clicked row's buttons.
         */
        protected void onPostExecute(String file_url) {
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Mirror of clickMiPiace with piace 0. It copies the clicked row's buttons at construction,
     * because the handler assigns them just before.
     */
    class clickNonPiace extends AsyncTask<String, String, String> {
        Button btnMipiace = listaVetrinaAdapter.this.btnMipiace;
        Button btnTipiace = listaVetrinaAdapter.this.btnTipiace;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "1");
            params.put("piace", 0);
            params.put("agency_id", "1110");
            mB.getUrlObj(configVars.url_mi_piace, params);

            return null;
        }

        /**
         * Restores the not-liked state on the copied buttons, repeating what the click handler
         * already did.
         */
        protected void onPostExecute(String file_url) {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);

        }
    }
}

/*
 * Binds each row of a property list: after SimpleAdapter fills the row's text views from the row's
 * map, getView reads those texts back to choose badges, button states and margins, and to find the
 * row's image. Images come from an app-private cache file named from the row's id and request id,
 * or else are downloaded, shrunk to 95 pixels wide and saved there by DownloadImageTask. The
 * booking, btnMipiace and btnTipiace buttons update the row at once and post the change through
 * the shared mB helper on a background AsyncTask. btnVai opens DettaglioImmobile for the row.
 * Adapter fields are overwritten by every getView and every click, so each task copies or receives
 * the values it needs when it is constructed.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class listaImmobiliAdapter extends SimpleAdapter{

    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    Context context;
    List<HashMap<String, String>> valoriLista;
    LinearLayout linea_dati, dati_fine;
    TextView mi_piace;
    String str_mi_piace;
    TextView nuovo, str_str_nuovo;
    String str_nuovo;
    TextView visto, str_str_visto;
    String str_visto;
    TextView prenota_visita;
    String str_prenota_visita;
    TextView property_id, agency_id;
    TextView image, str_image;
    /**
     * Values of the row most recently bound; DownloadImageTask and loadImageFromStorage read id,
     * requestID and url_immagine, so getView must set them before either runs.
     */
    String id, requestID, str_property_id, str_agency_id, url_immagine;
    /**
     * Point to the buttons of the row most recently bound or clicked; click handlers look them up
     * again so clickMiPiace and clickNonPiace capture the clicked row's buttons.
     */
    Button btnMipiace, btnTipiace, btnPrenotaVisita;
    ImageButton btnVai;
    ImageView immagine;
    ImageView immagine2;
    TextView request_id;
    String str_request_id;
    ArrayList<String> ids = new ArrayList<>();
    String id_mipiace;
    /**
     * Top margin multiplier for the row's data blocks: 0 when no badge is shown, 1 when the nuovo
     * or visto badge is shown.
     */
    int altezzaLL = 0;
    Bitmap img_url;
    int incr = 0;
    Bitmap savedImage = null;
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    JSONArray returnMipiace = null;


    /**
     * Hands the rows and the from/to mapping to SimpleAdapter, which binds each map's strings into
     * the row's views; the context is kept for preferences, file storage and starting activities.
     */
    public listaImmobiliAdapter(Context context, List<HashMap<String, String>> valoriLista, int resource, String[] from, int[] to) {
        super(context, valoriLista, resource, from, to);
        this.context = context;
        this.valoriLista = valoriLista;
    }

    /**
     * Builds one row on the UI thread, including recycled rows. Every later step reads the row's
     * state back from the text views SimpleAdapter has just filled, so super.getView must run
     * first.
     */
    @SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup Parent) {


        SharedPreferences sharedPreferences = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);

        // The defaults "user" and "no_psw" apply when nothing is stored; the values go into the
        // static configVars, where the background tasks read them when building requests.
        configVars.username = sharedPreferences.getString("username", "user");
        configVars.password = sharedPreferences.getString("password", "no_psw");

        // Counts getView calls on the configVars object shared by every instance of this adapter.
        configVars.inc_lista_immobili++;

        // Reset for each row because the field keeps the previous row's value; without it a badge
        // on one row would shift the next row's margins.
        altezzaLL = 0;

        final View itemView = super.getView(position, convertView, Parent);

        HashMap<String, String> p = (HashMap<String, String>) getItem(position);

            request_id = (TextView) itemView.findViewById(R.id.request_id);
            str_request_id = request_id.getText().toString();

            linea_dati = (LinearLayout) itemView.findViewById(R.id.linea_dati);
            dati_fine = (LinearLayout) itemView.findViewById(R.id.dati_fine);

            btnVai = (ImageButton) itemView.findViewById(R.id.btnVai);

            /*************************************************************************************************
             *
             * imposto immagini
             *
             *************************************************************************************************/
            image = (TextView) itemView.findViewById(android.support.design.R.id.image);
            str_image = (TextView) itemView.findViewById(R.id.str_image);

            immagine = (ImageView) itemView.findViewById(R.id.immagine);

            // The image URL is carried in the row as text; DownloadImageTask copies it from this
            // field when constructed.
            url_immagine = image.getText().toString();

            // id and requestID must be read before loadImageFromStorage, which builds the cache
            // file name from these two fields.
            id = ((TextView) itemView.findViewById(R.id.id)).getText().toString();
            requestID = ((TextView) itemView.findViewById(R.id.request_id)).getText().toString();

            ids.add(id);

            // Null when no cached file exists for this id and request id or the file can't be
            // decoded, which sends the row to the download branch.
            savedImage = loadImageFromStorage();
            immagine2 = (ImageView) itemView.findViewById(R.id.immagine2);

            // download only when no cached copy is stored on the device, off the UI thread
            if (savedImage == null) {
                new DownloadImageTask().execute();
                Log.d("img_ctrl_in", url_immagine);

            } else {
                immagine.setImageBitmap(savedImage);
                Log.d("img_ctrl_in_dl", url_immagine);
                immagine2.setImageBitmap(savedImage);
            }

            incr++;


            property_id = (TextView) itemView.findViewById(R.id.id);
            str_property_id = property_id.getText().toString();

            agency_id = (TextView) itemView.findViewById(R.id.agency_id);
            str_agency_id = agency_id.getText().toString();

            nuovo = (TextView) itemView.findViewById(R.id.nuovo);
            str_nuovo = nuovo.getText().toString();
            str_str_nuovo = (TextView) itemView.findViewById(R.id.str_nuovo);
            // Only the exact string "1" shows the badge; any other value, including an empty one,
            // hides it.
            if (str_nuovo.equals("1")){
                altezzaLL = 1;
                str_str_nuovo.setVisibility(View.VISIBLE);
            } else {
                str_str_nuovo.setVisibility(View.GONE);
            }

            visto = (TextView) itemView.findViewById(R.id.visto);
            str_visto = visto.getText().toString();
            str_str_visto = (TextView) itemView.findViewById(R.id.str_visto);

            if (str_visto.equals("1")){
                altezzaLL = 1;
                str_str_visto.setVisibility(View.VISIBLE);
            } else {
                str_str_visto.setVisibility(View.GONE);
            }


            // Example: a row with nuovo "1" gets altezzaLL 1 and a 50-pixel top margin on both
            // blocks; a row with neither badge gets a margin of 0.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) linea_dati.getLayoutParams();
            lp.topMargin = 50 * altezzaLL;
            linea_dati.setLayoutParams(lp);

            ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) dati_fine.getLayoutParams();
            lp1.topMargin = 50 * altezzaLL;
            dati_fine.setLayoutParams(lp1);

            prenota_visita = (TextView) itemView.findViewById(R.id.prenota_visita);
            str_prenota_visita = prenota_visita.getText().toString();
            btnPrenotaVisita = (Button) itemView.findViewById(R.id.btnPrenotaVisita);
            // A value of "1" shows the button disabled with inverted colours and the fixed label;
            // any other value leaves it enabled.
            if (str_prenota_visita.equals("1")){
                btnPrenotaVisita.setBackgroundColor(itemView.getResources().getColor(R.color.bianco));
                btnPrenotaVisita.setEnabled(false);
                btnPrenotaVisita.setText("Prenota visita");
                btnPrenotaVisita.setTextColor(itemView.getResources().getColor(R.color.colorButton));
            } else {
                btnPrenotaVisita.setBackgroundColor(itemView.getResources().getColor(R.color.colorButton));
                btnPrenotaVisita.setEnabled(true);
                btnPrenotaVisita.setTextColor(itemView.getResources().getColor(R.color.bianco));
            }

            btnPrenotaVisita.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Looks the button up again from this row's view because the field may now
                    // point to a row bound later.
                    btnPrenotaVisita = (Button) itemView.findViewById(R.id.btnPrenotaVisita);
                    btnPrenotaVisita.setBackgroundColor(itemView.getResources().getColor(R.color.bianco));
                    btnPrenotaVisita.setEnabled(false);
                    btnPrenotaVisita.setText("Prenota visita");
                    btnPrenotaVisita.setTextColor(itemView.getResources().getColor(R.color.colorButton));

                    TextView id  = (TextView) itemView.findViewById(R.id.id);
                    id_mipiace = id.getText().toString();

                    // The property id and request id are read from the row at click time and
                    // passed as task arguments; the button stays disabled whatever the request
                    // returns, since onPostExecute does nothing.
                    new clickPrenotaVisita().execute(id_mipiace, ((TextView) itemView.findViewById(R.id.request_id)).getText().toString());

                }
            });

            btnMipiace = (Button) itemView.findViewById(R.id.btnMipiace);
            btnTipiace = (Button) itemView.findViewById(R.id.btnTipiace);

            mi_piace = (TextView) itemView.findViewById(R.id.mi_piace);
            str_mi_piace = mi_piace.getText().toString();


            // Any value other than "0" counts as already marked, showing btnTipiace instead of
            // btnMipiace.
            if(!str_mi_piace.equals("0")){
                btnMipiace.setVisibility(View.GONE);
                btnTipiace.setVisibility(View.VISIBLE);
            } else {
                btnMipiace.setVisibility(View.VISIBLE);
                btnTipiace.setVisibility(View.GONE);
            }

            btnMipiace.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Assigning the fields here, before the task is constructed, is what lets
                    // clickMiPiace capture this row's buttons rather than those of the last bound
                    // row.
                    btnMipiace = (Button) itemView.findViewById(R.id.btnMipiace);
                    btnTipiace = (Button) itemView.findViewById(R.id.btnTipiace);
                    btnMipiace.setVisibility(View.GONE);
                    btnTipiace.setVisibility(View.VISIBLE);

                    TextView id  = (TextView) itemView.findViewById(R.id.id);
                    id_mipiace = id.getText().toString();

                    new clickMiPiace().execute(id_mipiace, ((TextView) itemView.findViewById(R.id.request_id)).getText().toString());
                }
            });

            btnTipiace.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    btnMipiace = (Button) itemView.findViewById(R.id.btnMipiace);
                    btnTipiace = (Button) itemView.findViewById(R.id.btnTipiace);
                    btnMipiace.setVisibility(View.VISIBLE);
                    btnTipiace.setVisibility(View.GONE);

                    TextView id  = (TextView) itemView.findViewById(R.id.id);
                    id_mipiace = id.getText().toString();

                    new clickNonPiace().execute(id_mipiace, ((TextView) itemView.findViewById(R.id.request_id)).getText().toString());

                }
            });


            // Reads the ids from the row at click time instead of from the adapter fields, which
            // hold whichever row was bound last.
            btnVai.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    TextView id  = (TextView) itemView.findViewById(R.id.id);
                    String s_id = id.getText().toString();

                    TextView request_id = (TextView) itemView.findViewById(R.id.request_id);
                    String s_request_id = request_id.getText().toString();

                    TextView agency_id = (TextView) itemView.findViewById(R.id.agency_id);
                    String s_agency_id = agency_id.getText().toString();

                    Intent intent = new Intent(context, DettaglioImmobile.class);
                    intent.putExtra("id", s_id);
                    intent.putExtra("request_id", s_request_id);
                    intent.putExtra("agency_id", s_agency_id);
                    intent.putExtra("Vetrina", "0");

                    context.startActivity(intent);


                }
            });



        return itemView;
    }

    /**
     * Posts a booking for the property id in address[0] and request id in address[1] through
     * mB.getUrlObj; its result is ignored and doInBackground returns null.
     */
    class clickPrenotaVisita extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... address) {

            Map<String, Object> params = new LinkedHashMap<String, Object>();

            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", address[1]);
            params.put("property_id", address[0]);
            params.put("vetrina", "0");
            params.put("agency_id", "1110");

            mB.getUrlObj(configVars.url_prenota_visita, params);

            return null;
        }

        @Override
        protected void onPostExecute(String outputResult) {

        }
    }

    /**
     * Sends piace 0 for the property and request in address[0] and address[1], then shows
     * btnMipiace on the UI thread; the click handler has already made the same change, so
     * onPostExecute only repeats it.
     */
    class clickNonPiace extends AsyncTask<String, String, String> {
        // The clicked row's buttons, which the click handler has just looked up.
        Button btnMipiace = listaImmobiliAdapter.this.btnMipiace;
        Button btnTipiace = listaImmobiliAdapter.this.btnTipiace;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... address) {

            Map<String, Object> params = new LinkedHashMap<String, Object>();

            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", address[1]);
            params.put("property_id", address[0]);
            params.put("vetrina", "0");
            // piace is sent as the integer 0; this is the only difference from the request
            // clickMiPiace sends.
            params.put("piace", 0);
            params.put("agency_id", "1110");

            mB.getUrlObj(configVars.url_mi_piace, params);

            return null;
        }

        @Override
        protected void onPostExecute(String outputResult) {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of clickNonPiace: sends piace 1 and leaves btnTipiace visible once the request
     * finishes.
     */
    class clickMiPiace extends AsyncTask<String, String, String> {
        /**
         * Captured when the task is constructed, just after the click handler pointed the adapter
         * fields at the clicked row's buttons.
         */
        Button btnMipiace = listaImmobiliAdapter.this.btnMipiace;
        Button btnTipiace = listaImmobiliAdapter.this.btnTipiace;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... address) {

            Map<String, Object> params = new LinkedHashMap<String, Object>();

            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", address[1]);
            params.put("property_id", address[0]);
            params.put("vetrina", "0");
            params.put("piace", 1);
            params.put("agency_id", "1110");

            mB.getUrlObj(configVars.url_mi_piace, params);

            return null;
        }

        @Override
        protected void onPostExecute(String outputResult) {
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the row's image, scales it, caches it as a PNG and shows it in both image views;
     * any failure shows the bundled noimg drawable instead and caches nothing.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        // The row's own values and views, read when getView starts the task.
        String url_immagine = listaImmobiliAdapter.this.url_immagine;
        String id = listaImmobiliAdapter.this.id;
        String requestID = listaImmobiliAdapter.this.requestID;
        ImageView immagine = listaImmobiliAdapter.this.immagine;
        ImageView immagine2 = listaImmobiliAdapter.this.immagine2;
        /**
         * Result bitmap, written on the background thread in doInBackground and read on the UI
         * thread in onPostExecute.
         */
        Bitmap img_url;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... address) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(url_immagine);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.connect();
                try (InputStream inputStream = connection.getInputStream()) {
                    // decodeStream returns null for data that isn't an image; getWidth then
                    // throws, and the catch block falls back to noimg.
                    img_url = BitmapFactory.decodeStream(inputStream);
                }

                int imgW = img_url.getWidth();
                int imgH = img_url.getHeight();
                // Scales to 95 pixels wide while keeping the aspect ratio, so newH is 95 * imgH /
                // imgW, rounded. Example: 800x600 gives 9500 / 800 = 11.875, times 600 = 7125,
                // divided by 100 = 71.25, so the result is 95x71.
                int newW = 9500;
                int newH = (int) Math.round((double) newW / imgW * imgH / 100.0);
                img_url = Bitmap.createScaledBitmap(img_url, 95, newH, true);
                // Caching under id_requestID.png lets loadImageFromStorage skip the download when
                // this row is bound again.
                saveToInternalStorage(img_url, id, requestID);

            } catch (Exception e) {
                // Also reached on a malformed URL or a network error; the fallback is not saved,
                // so the next bind of the row tries the download again.
                img_url = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg);
                Log.e("ErrorXYZ", e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on both the success and failure paths, so the connection is released either
                // way.
                if (connection != null) connection.disconnect();
            }

            // Always true; onPostExecute does not read the result.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so the image views captured at construction can
            // be set here.
            immagine.setImageBitmap(img_url);
            immagine2.setImageBitmap(img_url);


        }
    }

    /**
     * Writes the bitmap as a PNG named id_requestID.png in imageDir, replacing any earlier file of
     * that name, and returns the directory path, which the caller ignores. Example: id 42 and
     * requestID 7 give 42_7.png.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String id, String requestID){
        File directory;
        FileOutputStream fos = null;
        ContextWrapper cw = new ContextWrapper(context);
        // app-private "imageDir" directory, created if missing
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,id+"_"+requestID+".png");

        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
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
     * Reads the cached image for the current id and requestID fields, so getView must set those
     * first. A missing file raises FileNotFoundException, an IOException, which is caught and
     * leaves the result null; an undecodable file also yields null from decodeStream.
     */
    private Bitmap loadImageFromStorage()
    {
        // null when no copy is stored
        Bitmap savedImage = null;
        File directory;
        ContextWrapper cw = new ContextWrapper(context);
        // app-private "imageDir" directory
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File f=new File(directory, id+"_"+requestID+".png");
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (FileInputStream in = new FileInputStream(f)) {
            savedImage = BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return savedImage;

    }

}

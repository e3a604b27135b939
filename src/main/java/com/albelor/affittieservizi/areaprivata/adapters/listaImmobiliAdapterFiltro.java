/*
 * Binds each row of a filtered property list, hides the rows the chosen filter excludes, and wires
 * the row's buttons to background requests or to the detail screen. SimpleAdapter first copies
 * each item map into the row's views. getView then reads the flags and ids back out as text, sets
 * badges, margins, button states and a cached image, and attaches listeners that capture that
 * row's view. The listeners start AsyncTasks that send the credentials from the static config,
 * which getView reloads from SharedPreferences on every bind, together with the row's property id
 * and request id. The cached image is loaded by the id_requestID file name, so those two fields
 * must be set before loadImageFromStorage runs.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Row state lives in instance fields that every getView call overwrites, so after a call they
 * describe the last bound row only; the click handlers therefore re-read their values from their
 * own captured row view.
 */
public class listaImmobiliAdapterFiltro extends SimpleAdapter {

    /**
     * Static, so every instance of this adapter shares it; getView writes the credentials into it
     * and the background tasks read them back from there.
     */
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB = new metodiBase();
    TextView image,str_image,visto,request_id,str_str_nuovo,str_str_visto, mi_piace, property_id, da_vedere,agency_id;
    ImageView immagine, immagine2;
    String url_immagine, str_agency_id, str_mi_piace, str_property_id, str_da_vedere;
    TextView nuovo;
    String str_nuovo, str_visto, id_mipiace, str_request_id, requestID;
    ImageButton btnVai;
    Button btnMipiace, btnTipiace;
    TextView prenota_visita;
    Button btnPrenotaVisita;
    String str_prenota_visita;
    LinearLayout linea_dati, dati_fine;
    /**
     * Either 0 or 1, multiplied by 50 to give the top margin in pixels of the two data blocks.
     */
    int altezzaLL = 0;

    /**
     * Filter key fixed at construction: "da_vedere", "visti" and "mi_piace" each hide the rows
     * whose matching flag is exactly "0", and any other value hides no row.
     */
    String str_filtro;
    Context context;

    List<HashMap<String, String>> valoriLista;
    Bitmap savedImage = null;
    String id;

    Bitmap img_url;

    Map<String, Object> params = new LinkedHashMap<>();
    JSONArray returnMipiace = null;

    /**
     * param becomes the filter; items, resource, from and to go straight to SimpleAdapter, which
     * maps each key in from to the view id at the same index in to.
     */
    public listaImmobiliAdapterFiltro(Context context, String param, List<HashMap<String, String>> items, int resource,
                                      String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context= context;
        str_filtro = param;
        valoriLista = items;
        Log.d("incremento_listaEE",valoriLista.toString());
    }



    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reloaded for every row so the static config holds the stored credentials when a click
        // later starts a request; missing entries fall back to the defaults given here.
        SharedPreferences sp=context.getSharedPreferences("immobiliare_store_data",Context.MODE_PRIVATE);
        configVars.username = sp.getString("username", "user");
        configVars.password = sp.getString("password", "no_psw");
        // Incremented once per bound row and only logged here.
        configVars.inc_lista_immobili ++;
        altezzaLL = 0;
        Log.d("incremento_lista", ""+configVars.inc_lista_immobili);
        // Every value read below comes back out of views that SimpleAdapter has just filled, so
        // the row layout must contain each id looked up here.
        View view = super.getView(position, convertView, parent);
        HashMap<String, String> itemNuovo = (HashMap<String, String>) getItem(position);
        request_id = (TextView) view.findViewById(R.id.request_id);
        str_request_id = request_id.getText().toString();

        linea_dati = (LinearLayout) view.findViewById(R.id.linea_dati);
        dati_fine = (LinearLayout) view.findViewById(R.id.dati_fine);
        btnVai = (ImageButton) view.findViewById(R.id.btnVai);

        image = (TextView) view.findViewById(R.id.image);
        str_image = (TextView) view.findViewById(R.id.str_image);
        immagine = (ImageView) view.findViewById(R.id.immagine);
        url_immagine = image.getText().toString();
        Log.d("url_img", url_immagine);

        // id and requestID must be set before loadImageFromStorage, which builds the cached file
        // name from them.
        id = ((TextView) view.findViewById(R.id.id)).getText().toString();
        requestID = ((TextView) view.findViewById(R.id.request_id)).getText().toString();

        immagine2 = (ImageView) view.findViewById(R.id.immagine2);

        // Example: id "15" and request id "7" load imageDir/15_7.png; if that file cannot be
        // opened, the noimg drawable is shown instead.
        savedImage = loadImageFromStorage();

        immagine2.setImageBitmap(savedImage);

        property_id = (TextView) view.findViewById(R.id.id);
        str_property_id = property_id.getText().toString();
        Log.d("id_iimo", str_property_id);

        agency_id = (TextView) view.findViewById(R.id.agency_id);
        str_agency_id = agency_id.getText().toString();

        da_vedere = (TextView) view.findViewById(R.id.da_vedere);
        str_da_vedere = da_vedere.getText().toString();


        // rows excluded by the current filter are hidden and collapsed, the others shown again
        view.setVisibility(View.VISIBLE);
        // Needed because convertView may be a recycled row that an earlier call hid and collapsed
        // to a height of 1.
        ViewGroup.LayoutParams altezza = view.getLayoutParams();
        altezza.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(altezza);
        // The three filter checks are independent; each hides the row only when the filter equals
        // its key and this row's flag is exactly "0".
        if(str_filtro.equals("da_vedere") && str_da_vedere.equals("0")){
            view.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 1;
            view.setLayoutParams(params);
        }

        nuovo = (TextView) view.findViewById(R.id.nuovo);
        str_nuovo = nuovo.getText().toString();
        Log.d("nuovo_n", str_nuovo);
        str_str_nuovo = (TextView) view.findViewById(R.id.str_nuovo);
        // Any value other than "1", including empty text, hides the badge.
        if(str_nuovo.equals("1")){
            altezzaLL = 1;
            str_str_nuovo.setVisibility(View.VISIBLE);
        } else {
            str_str_nuovo.setVisibility(View.GONE);
        }

        visto = (TextView) view.findViewById(R.id.visto);
        str_visto = visto.getText().toString();
        str_str_visto = (TextView) view.findViewById(R.id.str_visto);
        if(str_visto.equals("1")){
            altezzaLL = 1;
            str_str_visto.setVisibility(View.VISIBLE);
        } else {
            str_str_visto.setVisibility(View.GONE);
        }

        if(str_filtro.equals("visti") && str_visto.equals("0")){
            view.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 1;
            view.setLayoutParams(params);
        }

        // If either badge is visible, both data blocks get a 50-pixel top margin, else none. The
        // flag applies only to this row because altezzaLL was reset above.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linea_dati.getLayoutParams();
        layoutParams.topMargin = 50 * altezzaLL;
        linea_dati.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) dati_fine.getLayoutParams();
        layoutParams2.topMargin = 50 * altezzaLL;
        dati_fine.setLayoutParams(layoutParams2);

        prenota_visita = (TextView) view.findViewById(R.id.prenota_visita);
        str_prenota_visita = prenota_visita.getText().toString();
        btnPrenotaVisita = (Button) view.findViewById(R.id.btnPrenotaVisita);
        // A "1" marks a visit as already booked, so the button is drawn inverted, disabled and
        // relabelled; the else branch restores colours and enabling but leaves the text as it is.
        if(str_prenota_visita.equals("1")){

            btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.bianco));
            btnPrenotaVisita.setEnabled(false);
            btnPrenotaVisita.setText("Prenota visita");
            btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.colorButton));
        } else {
            btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.colorButton));
            btnPrenotaVisita.setEnabled(true);
            btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.bianco));
        }

        // Listeners are attached again on every bind, so each one captures this call's row view
        // and replaces any listener a previous row left on a recycled view.
        btnPrenotaVisita.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Found again from the captured row view because by now the field may point to
                // another row's button.
                btnPrenotaVisita = (Button) view.findViewById(R.id.btnPrenotaVisita);
                btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.bianco));
                btnPrenotaVisita.setEnabled(false);
                btnPrenotaVisita.setText("Prenota visita");
                btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.colorButton));

                TextView idPP = (TextView) view.findViewById(R.id.id);
                id_mipiace = idPP.getText().toString();

                // Property id and request id become f_url[0] and f_url[1] in the task.
                new clickPrenotaVisita().execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());

            }
        });

        btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
        btnTipiace = (Button) view.findViewById(R.id.btnTipiace);

        mi_piace = (TextView) view.findViewById(R.id.mi_piace);
        str_mi_piace = mi_piace.getText().toString();
        // Any value other than "0" counts as liked and shows the unlike button.
        if(!str_mi_piace.equals("0")){
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        } else {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }

        if(str_filtro.equals("mi_piace") && str_mi_piace.equals("0")){
            view.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 1;
            view.setLayoutParams(params);
        }

        btnMipiace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
                btnTipiace = (Button) view.findViewById(R.id.btnTipiace);
                // The buttons are swapped at once, before the request completes; onPostExecute
                // later repeats the same swap.
                btnMipiace.setVisibility(View.GONE);
                btnTipiace.setVisibility(View.VISIBLE);

                TextView idPP = (TextView) view.findViewById(R.id.id);
                id_mipiace = idPP.getText().toString();

                // The task is built right after the fields were reassigned above, so its field
                // initialisers capture this row's buttons.
                new clickMiPiace().execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());

            }
        });

        btnTipiace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
                btnTipiace = (Button) view.findViewById(R.id.btnTipiace);
                btnMipiace.setVisibility(View.VISIBLE);
                btnTipiace.setVisibility(View.GONE);

                TextView idPP = (TextView) view.findViewById(R.id.id);
                id_mipiace = idPP.getText().toString();

                new clickNonPiace().execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());

            }
        });

        // Opens the detail screen with the row's ids as string extras; "Vetrina" is always "0"
        // from this list.
        btnVai.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String valoreId = ((TextView) view.findViewById(R.id.id)).getText().toString();
                String valoreRequestId = ((TextView) view.findViewById(R.id.request_id)).getText().toString();
                String valoreAgencyId = ((TextView) view.findViewById(R.id.agency_id)).getText().toString();

                Intent mI = new Intent(context, DettaglioImmobile.class);
                mI.putExtra("id", valoreId);
                mI.putExtra("request_id", valoreRequestId);
                mI.putExtra("agency_id", valoreAgencyId);
                mI.putExtra("Vetrina", "0");

                context.startActivity(mI);
            }

        });

        return view;
    }

    /**
     * Sends the visit booking off the UI thread. The result of getUrlObj is discarded and
     * onPostExecute does nothing, so the button stays disabled as the click left it, whatever the
     * outcome.
     */
    class clickPrenotaVisita extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {

            // A local map, separate from the params field; LinkedHashMap keeps the keys in
            // insertion order.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);

            //DATI DA MANDARE
            params.put("request_id", f_url[1]);

            params.put("property_id", f_url[0]);
            params.put("vetrina", "0");
            // A fixed value, not the agency_id text read from the row.
            params.put("agency_id", "1110");

            mB.getUrlObj(configVars.url_prenota_visita,params);

            return null;
        }

        @Override
        protected void onPostExecute(String r) {
        }
    }

    /**
     * Sends piace 0 for the given property and request to the same endpoint that clickMiPiace
     * uses.
     */
    class clickNonPiace extends AsyncTask<String, String, String> {
        // The clicked row's buttons, which the click handler has just looked up.
        Button btnMipiace = listaImmobiliAdapterFiltro.this.btnMipiace;
        Button btnTipiace = listaImmobiliAdapterFiltro.this.btnTipiace;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);

            //DATI DA MANDARE
            params.put("request_id", f_url[1]);

            params.put("property_id", f_url[0]);
            params.put("vetrina", "0");
            // Put in as an Integer, unlike the other values, which are strings.
            params.put("piace", 0);
            params.put("agency_id", "1110");

            mB.getUrlObj(configVars.url_mi_piace,params);

            return null;
        }

        @Override
        protected void onPostExecute(String r) {
            // Runs on the UI thread after the request, whatever its outcome. It acts on the
            // clicked row's buttons.
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }
    }

    /**
     * Sends piace 1 for the given property and request, then shows the unlike button on the row
     * captured at construction.
     */
    class clickMiPiace extends AsyncTask<String, String, String> {
        Button btnMipiace = listaImmobiliAdapterFiltro.this.btnMipiace;
        Button btnTipiace = listaImmobiliAdapterFiltro.this.btnTipiace;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);

            //DATI DA MANDARE
            params.put("request_id", f_url[1]);

            params.put("property_id", f_url[0]);
            params.put("vetrina", "0");
            params.put("piace", 1);
            params.put("agency_id", "1110");
            // The log gets a copy without passwd, while the full map, password included, is the
            // one sent.
            Map<String, Object> logParams = new LinkedHashMap<>(params);
            logParams.remove("passwd");
            Log.d("mi_piace_linkXX", logParams.toString());

            mB.getUrlObj(configVars.url_mi_piace, params);

            return null;
        }

        @Override
        protected void onPostExecute(String r) {
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the bitmap as PNG to imageDir under the same id_requestID name that
     * loadImageFromStorage reads, taking both from the last bound row; PNG is lossless, so the
     * quality value of 100 has no effect. It returns the directory path rather than the file path,
     * and errors are only printed.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(context);
        // path to the app's private imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Create imageDir
        File mypath = new File(directory,id + "_" +requestID+ ".png");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Sets the savedImage field as well as returning the bitmap.
     */
    private Bitmap loadImageFromStorage()
    {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File f=new File(directory, id + "_" + requestID + ".png");
        // try-with-resources closes the stream. A missing file throws FileNotFoundException, an
        // IOException, so it leads to the noimg fallback; a file that exists but cannot be decoded
        // makes decodeStream return null instead.
        try (FileInputStream in = new FileInputStream(f)) {
            savedImage = BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            savedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg);
        }

        return savedImage;
    }
}

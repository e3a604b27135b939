/*
 * Binds each row of a property showcase list built by SimpleAdapter, then adjusts the row from its
 * own hidden text fields. It hides rows that fail the chosen filter, shows the "new" and "seen"
 * labels, sets up the booking and like buttons, and loads a cached picture from app-private
 * storage. getView first copies the username and password from shared preferences into the static
 * sysConfig instance, and the background tasks read them from there later. Button clicks change
 * the row at once and start an AsyncTask that sends the credentials, property id and request id to
 * a URL taken from sysConfig.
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
 * str_filtro decides which rows stay visible: "da_vedere", "visti" and "mi_piace" each hide rows
 * whose matching flag is "0", and any other value leaves every row shown. The widget and string
 * fields are scratch values that each getView call overwrites, so they describe the most recently
 * bound row rather than any particular row.
 */
public class listaVetrinaAdapterFiltro extends SimpleAdapter{
    /**
     * Static, so every adapter instance shares it; getView writes the credentials into it and the
     * tasks read them on their worker threads.
     */
    private static sysConfig configVars = new sysConfig();
    private static metodiBase mB =new metodiBase();

    TextView prenota_visita,request_id,image,property_id,agency_id,nuovo,visto,da_vedere,mi_piace;
    TextView str_image;
    TextView str_str_nuovo,str_str_visto;
    ImageView immagine,immagine2;
    ImageButton btnVai;
    Context context;
    String str_request_id,url_immagine,str_property_id,str_agency_id,id_mipiace,str_nuovo,str_visto,str_da_vedere,str_mi_piace,id,requestID,str_prenota_visita,str_filtro;
    Bitmap img_url;
    List<HashMap<String,String>> valoriLista;
    LinearLayout linea_dati,dati_fine;
    /**
     * Either 0 or 1; it multiplies the 50-pixel top margin set further down.
     */
    int altezzaLL = 0;
    Button btnPrenotaVisita,btnMipiace,btnTipiace;
    Bitmap savedImage = null;

    Map<String, Object> params = new LinkedHashMap<>();
    JSONArray returnMipiace = null;

    /**
     * The context is kept for reading preferences, opening app-private storage and starting the
     * detail screen.
     */
    public listaVetrinaAdapterFiltro(Context context, String str_filtro,List<HashMap<String,String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.str_filtro = str_filtro;
        this.valoriLista=data;
        Log.d("incremento_listaEE",""+valoriLista.toString());

    }

    @Override
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Read on every bind so the latest stored credentials are used; when a key is missing, the
        // defaults "user" and "no_psw" end up in sysConfig.
        SharedPreferences pref = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
        configVars.username = pref.getString("username","user");
        configVars.password = pref.getString("password","no_psw");

        // Counts every bind across all instances, recycled rows included, and is only logged here.
        configVars.inc_lista_immobili++;
        // Reset first, because the field still holds the previous row's value and only the label
        // checks below set it back to 1.
        altezzaLL = 0;
        Log.d("incremento_lista",""+configVars.inc_lista_immobili);
        //seguo sempre il criterio di creare una variabile del posto in cui sono disposto gli oggetti grafici
        final View view = super.getView(position, convertView, parent);
        final HashMap<String,String> rowList = (HashMap<String,String>) getItem(position);

        request_id = (TextView) view.findViewById(R.id.request_id);
        str_request_id=request_id.getText().toString();

        linea_dati=(LinearLayout) view.findViewById(R.id.linea_dati);
        dati_fine=(LinearLayout) view.findViewById(R.id.dati_fine);

        btnVai=(ImageButton) view.findViewById(R.id.btnVai);

        // recupero l'URL //
        image = (TextView) view.findViewById(R.id.image);
        str_image = (TextView) view.findViewById(R.id.str_image);
        immagine=(ImageView) view.findViewById(R.id.immagine);
        // The picture URL is read from a hidden field and only logged; the displayed picture comes
        // from the cached file.
        url_immagine=image.getText().toString();
        Log.d("url_img",url_immagine);

        // id and requestID must be set before loadImageFromStorage, which builds the file name
        // from these two fields.
        id = ((TextView)view.findViewById(R.id.id)).getText().toString();
        requestID = ((TextView)view.findViewById(R.id.request_id)).getText().toString();
        immagine2=(ImageView) view.findViewById(R.id.immagine2);
        // For example, id "12" and requestID "7" read imageDir/12_7.png; if that file can't be
        // opened, the placeholder drawable is shown.
        savedImage = loadImageFromStorage();
        immagine2.setImageBitmap(savedImage);
        property_id = (TextView) view.findViewById(R.id.id);
        str_property_id = property_id.getText().toString();
        Log.d("id_iimo",str_property_id);

        agency_id = (TextView) view.findViewById(R.id.agency_id);
        str_agency_id = agency_id.getText().toString();

        da_vedere = (TextView) view.findViewById(R.id.da_vedere);
        str_da_vedere = da_vedere.getText().toString();

        // A recycled row may have been hidden by the filter.
        view.setVisibility(View.VISIBLE);
        // The filter branches shrink a hidden row to 1 pixel high, so the height is also set back
        // to WRAP_CONTENT before the filters run again.
        ViewGroup.LayoutParams altezza = view.getLayoutParams();
        altezza.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(altezza);

        // Each filter branch both sets the row GONE and shrinks its height to 1, so a filtered row
        // leaves almost no gap in the list.
        if(str_filtro.equals("da_vedere") && str_da_vedere.equals("0")){
            view.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 1;
            view.setLayoutParams(params);
        }

        nuovo = (TextView) view.findViewById(R.id.nuovo);
        str_nuovo = nuovo.getText().toString();
        Log.d("nuovo_n",str_nuovo);

        str_str_nuovo=(TextView) view.findViewById(R.id.str_nuovo);
        // Only the exact text "1" shows the label and raises altezzaLL; any other value hides it.
        if(str_nuovo.equals("1")) {
            altezzaLL = 1;
            str_str_nuovo.setVisibility(View.VISIBLE);
        } else {
            str_str_nuovo.setVisibility(View.GONE);
        }

        visto = (TextView) view.findViewById(R.id.visto);
        str_visto = visto.getText().toString();

        str_str_visto=(TextView) view.findViewById(R.id.str_visto);
        // If both flags are "1", altezzaLL is still 1, so the margin stays at 50 and does not
        // double.
        if(str_visto.equals("1")) {
            altezzaLL = 1;
            str_str_visto.setVisibility(View.VISIBLE);
        } else {
            str_str_visto.setVisibility(View.GONE);
        }

        // The "visti" filter hides rows not yet seen, in the same way as the "da_vedere" check
        // above.
        if(str_filtro.equals("visti") && str_visto.equals("0")){
            view.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 1;
            view.setLayoutParams(params);
        }


        //GESTISCO LE ALTEZZE PER DISPORRE VISTO E NUOVO
        final ViewGroup.MarginLayoutParams linearParams = (ViewGroup.MarginLayoutParams) linea_dati.getLayoutParams();
        // The top margin is 0 when neither label shows and 50 pixels when one or both show, which
        // makes room for the labels above the data blocks.
        linearParams.topMargin = 50 * altezzaLL;
        linea_dati.setLayoutParams(linearParams);

        final ViewGroup.MarginLayoutParams linearParams2 = (ViewGroup.MarginLayoutParams) dati_fine.getLayoutParams();
        linearParams2.topMargin = 50 * altezzaLL;
        dati_fine.setLayoutParams(linearParams2);



        prenota_visita = (TextView) view.findViewById(R.id.prenota_visita);
        str_prenota_visita = prenota_visita.getText().toString();
        btnPrenotaVisita = (Button) view.findViewById(R.id.btnPrenotaVisita);
        // "1" marks a visit that is already booked: the button turns white, is disabled and reads
        // "Prenota visita". Any other value enables it with the colours swapped.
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
        btnPrenotaVisita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is looked up again from the captured row view, because by click time
                // the field may point at a row bound later.
                btnPrenotaVisita = (Button) view.findViewById(R.id.btnPrenotaVisita);
                btnPrenotaVisita.setBackgroundColor(view.getResources().getColor(R.color.bianco));
                btnPrenotaVisita.setEnabled(false);
                btnPrenotaVisita.setText("Prenota visita");
                btnPrenotaVisita.setTextColor(view.getResources().getColor(R.color.colorButton));

                TextView id_immobile = (TextView) view.findViewById(R.id.id);
                id_mipiace = id_immobile.getText().toString();
                clickPrenotaVisita clickPrenotaVisita = new clickPrenotaVisita();
                // The arguments go in the order property id, then request id, matching args[0] and
                // args[1] in doInBackground.
                clickPrenotaVisita.execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());
            }
        });

        btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
        btnTipiace = (Button) view.findViewById(R.id.btnTipiace);

        mi_piace = (TextView) view.findViewById(R.id.mi_piace);
        str_mi_piace = mi_piace.getText().toString();
        // Any value other than "0" counts as liked, so the unlike button replaces the like button.
        if(!str_mi_piace.equals("0")){
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        } else {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }

        // The "mi_piace" filter hides rows that are not liked.
        if(str_filtro.equals("mi_piace") && str_mi_piace.equals("0")){
            view.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 1;
            view.setLayoutParams(params);
        }

        btnMipiace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are set from this row before the task is created, because the task's
                // field initialisers copy them, and that copy lets onPostExecute act on this row.
                btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
                btnTipiace = (Button) view.findViewById(R.id.btnTipiace);
                btnMipiace.setVisibility(View.GONE);
                // The buttons switch at once, before the server answers; the task's onPostExecute
                // only applies the same state again.
                btnTipiace.setVisibility(View.VISIBLE);

                TextView id_immobile = (TextView) view.findViewById(R.id.id);
                id_mipiace = id_immobile.getText().toString();
                clickMiPiace clickMiPiace = new clickMiPiace();
                // The server is told the property is liked (piace 1).
                clickMiPiace.execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());
            }
        });

        btnTipiace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup as the like handler, so the clickNonPiace task captures this row's
                // buttons.
                btnMipiace = (Button) view.findViewById(R.id.btnMipiace);
                btnTipiace = (Button) view.findViewById(R.id.btnTipiace);
                btnMipiace.setVisibility(View.VISIBLE);
                btnTipiace.setVisibility(View.GONE);

                TextView id_immobile = (TextView) view.findViewById(R.id.id);
                id_mipiace = id_immobile.getText().toString();

                clickNonPiace clickNonPiace = new clickNonPiace();
                clickNonPiace.execute(id_mipiace, ((TextView) view.findViewById(R.id.request_id)).getText().toString());
            }
        });

        // Opens DettaglioImmobile with the id, request id and agency id read from this row's
        // hidden fields, plus Vetrina "1".
        btnVai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String id_value = ((TextView) view.findViewById(R.id.id)).getText().toString();
                String request_id_value = ((TextView) view.findViewById(R.id.request_id)).getText().toString();
                String agency_id_value = ((TextView) view.findViewById(R.id.agency_id)).getText().toString();
                Log.d("posizione_value", "" + id_value);
                Intent i = new Intent(context, DettaglioImmobile.class);
                i.putExtra("id", id_value);
                i.putExtra("request_id", request_id_value);
                i.putExtra("agency_id", agency_id_value);
                i.putExtra("Vetrina","1");
                context.startActivity(i);
            }
        });

        return view;
    }

    /**
     * Writes the bitmap as a PNG to imageDir under the name built from the current id and
     * requestID fields, the same name loadImageFromStorage reads. The quality value 100 has no
     * effect on PNG, which is lossless.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(context);
        // path to /data/data/<package>/app_imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,id+"_"+requestID+".png");
        FileOutputStream fos = null;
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
        // The directory path is returned, not the path of the file written.
        return directory.getAbsolutePath();
    }

    /**
     * The decoded bitmap is also stored in the savedImage field as a side effect.
     */
    private Bitmap loadImageFromStorage(){

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File fl = new File(directory, id+"_"+requestID+".png");
        try (FileInputStream in = new FileInputStream(fl)) {
            savedImage = BitmapFactory.decodeStream(in);

        }
        catch (IOException e) {
            // A missing file throws FileNotFoundException, which is an IOException, so this branch
            // also covers rows with nothing cached yet.
            e.printStackTrace();
            // fall back to the placeholder image when no cached file exists
            savedImage=	BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg);

        }
        return savedImage;
    }

    /**
     * Sends a visit booking for one property; execute must be called with the property id first
     * and the request id second.
     */
    class clickPrenotaVisita extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends the visit booking request for the selected property.
         */
        @Override
        protected String doInBackground(String... args) {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "1");
            // agency_id is always sent as the fixed "1110" here, not the agency id read from the
            // row.
            params.put("agency_id", "1110");
            // The server's reply is ignored and null is returned, so onPostExecute gets null and
            // changes nothing; the button stays as the click handler left it.
            mB.getUrlObj(configVars.url_prenota_visita, params);
            return null;
        }

        protected void onPostExecute(String file_url) {
        }

    }

    /**
     * Sends piace 0 for one property to url_mi_piace, with the same argument order as the other
     * tasks.
     */
    class clickNonPiace extends AsyncTask<String, String, String> {
        // The clicked row's buttons, which the click handler has just looked up.
        Button btnMipiace = listaVetrinaAdapterFiltro.this.btnMipiace;
        Button btnTipiace = listaVetrinaAdapterFiltro.this.btnTipiace;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Removes the "like" from the selected property.
         */
        @Override
        protected String doInBackground(String... args) {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "1");
            // piace is sent as an Integer here, while the other values are strings.
            params.put("piace", 0);
            params.put("agency_id", "1110");
            mB.getUrlObj(configVars.url_mi_piace, params);
            return null;
        }

        /**
         * Runs on the UI thread after the request and shows the like button again on the row
         * captured when the task was created.
         */
        protected void onPostExecute(String file_url) {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }

    }

    /**
     * Sends piace 1 for one property to url_mi_piace; the buttons are copied from the adapter
     * fields when the task is created, as in clickNonPiace.
     */
    class clickMiPiace extends AsyncTask<String, String, String> {
        Button btnMipiace = listaVetrinaAdapterFiltro.this.btnMipiace;
        Button btnTipiace = listaVetrinaAdapterFiltro.this.btnTipiace;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Marks the selected property as liked.
         */
        @Override
        protected String doInBackground(String... args) {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "1");
            params.put("piace", 1);
            params.put("agency_id", "1110");
            // The log uses a copy with passwd removed; the full map, credentials included, is
            // still what gets sent.
            Map<String, Object> logParams = new LinkedHashMap<>(params);
            logParams.remove("passwd");
            Log.d("mi_piace_linkXX",logParams.toString());
            mB.getUrlObj(configVars.url_mi_piace, params);
            return null;
        }

        /**
         * Applies the liked state to the captured row's buttons, the same state the click handler
         * already set.
         */
        protected void onPostExecute(String file_url) {

            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);

        }

    }


}

/*
 * Binds a list of property records into RecyclerView rows and sends each row's like, unlike and
 * visit-booking actions to web methods. onCreateViewHolder inflates a row, and the MyViewHolder
 * constructor finds its views, copies stored credentials into the static configVars and attaches
 * click listeners. onBindViewHolder then fills the row from the item at its position, picking the
 * image, button states, label visibility and top margins from "1"/"0" flag strings. Listeners read
 * the id and request id back from the row's TextViews and hand them to AsyncTasks that post
 * parameters through metodiBase.getUrlObj, while the arrow button opens DettaglioImmobile instead.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.DettaglioImmobile;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;
import com.albelor.affittieservizi.areaprivata.sysConfig;
import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the caller's list reference rather than a copy, so getItemCount and onBindViewHolder read
 * whatever that list holds at the moment RecyclerView asks.
 */
public class listaImmobiliRec extends RecyclerView.Adapter<listaImmobiliRec.MyViewHolder> {

    private List<layoutRecImmo> immobiliList;
    /**
     * Used for Picasso, colour lookups, shared preferences and starting the detail activity.
     */
    private Context context;

    // variabili varie
    private static sysConfig configVars = new sysConfig();
    /**
     * Both are static, so every adapter instance shares the same credentials and endpoint URLs;
     * the holder constructor writes username and password into configVars before any listener can
     * start a task that reads them.
     */
    private static metodiBase mB = new metodiBase();


    /**
     * These scratch fields are shared by every row; each bind or click overwrites them, so they
     * hold only the most recent values written.
     */
    String id_btn, requestID_btn, agency_id_btn, requestID_btn_str;
    String id_mipiace, str_request_id, str_agency_id, str_mi_piace, str_filtro;
    String str_nuovo, str_visto, str_prenota_visita;
    public String url_immagine;
    public Bitmap img_url;
    ImageButton btnVai;
    Button btnFiltroTutti, btnFiltroDaVedere, btnFiltroVisto, btnFiltroMiPiace, btnDataAsc, btnPrezzoAsc, btnNormale;
    /**
     * Set to 1 during a bind when the item is new or seen, and chooses which top margin the two
     * data blocks receive.
     */
    int altezzaLL = 0;
    int incr = 0;

    // campoi relaivi al layout
    TextView str_str_nuovo, str_str_visto, str_str_mi_piace;
    LinearLayout linea_dati, dati_fine;


    public listaImmobiliRec(Context context, List<layoutRecImmo> immobiliList ) {
        this.immobiliList = immobiliList;
        this.context=context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with the parent but attachToRoot false gives the row its layout params from
        // the parent while RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.line_lista_immobili, parent, false);

        return new listaImmobiliRec.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {



        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }



        // The position comes from RecyclerView and must be inside the list, or get throws
        // IndexOutOfBoundsException.
        layoutRecImmo imm = immobiliList.get(position);
        // the bound row's own labels and blocks
        TextView str_str_nuovo = holder.str_str_nuovo, str_str_visto = holder.str_str_visto;
        LinearLayout linea_dati = holder.linea_dati, dati_fine = holder.dati_fine;

        // principali
        holder.da_vedere.setText(imm.getDaVedere());
        holder.comune.setText(imm.getComune());
        holder.provincia.setText(imm.getProvincia());


        // The agency_id, request_id and id TextViews also act as storage: the click listeners read
        // these texts back to learn which property the row shows, so they must be refreshed on
        // every bind.
        holder.agency_id.setText(imm.getAgencyId());
        holder.prezzo.setText(imm.getPrezzo());
        holder.request_id.setText(imm.getRequestId());

        holder.nuovo.setText(imm.getNuovo());
        holder.visto.setText(imm.getVisto());
        holder.prenota_visita.setText(imm.getPrenotaVisita());
        holder.mi_piace.setText(imm.getMiPiace());
        holder.id.setText(imm.getId());
        holder.rif.setText(imm.getRif());

        holder.tipologia.setText(imm.getTipologia());
        holder.locali.setText(imm.getLocali());
        holder.superficie.setText(imm.getSuperficie());

        url_immagine = imm.getImage();

        Log.d("recIMG", url_immagine);

        // An empty image string loads the bundled noimg placeholder; any other value is treated as
        // a URL. Picasso replaces any earlier request aimed at the same ImageView, so a rebound
        // row does not end up with the previous item's picture.
        if (url_immagine.equals("")) {
            Picasso.with(context).load(R.drawable.noimg).into(holder.image);
        } else {
            Picasso.with(context).load(url_immagine).into(holder.image);
        }



        // prenota visita
        Button p = holder.btnPrenotaVisita;
        str_prenota_visita = imm.getPrenotaVisita();
        // A flag of "1" means a visit was already booked: the button is disabled and shown with
        // inverted colours, the same look the click listener applies.
        if (str_prenota_visita.equals("1")) {
            p.setBackgroundColor(context.getResources().getColor(R.color.bianco));
            p.setEnabled(false);
            p.setText("Prenota visita");
            p.setTextColor(context.getResources().getColor(R.color.colorButton));
        } else {
            p.setBackgroundColor(context.getResources().getColor(R.color.colorButton));
            p.setEnabled(true);
            p.setTextColor(context.getResources().getColor(R.color.bianco));
        }

        // il margine va calcolato per ogni immobile
        altezzaLL = 0;

        // nuovo
        str_nuovo = imm.getNuovo();
        Log.d("nuovo_n", str_nuovo);
        // Example: nuovo "0", visto "1" sets altezzaLL to 1, shows the seen label, moves both data
        // blocks down 50 and hides the new label in the branch below.
        if (str_nuovo.equals("1")) {
            altezzaLL = 1;

            str_str_nuovo.setVisibility(View.VISIBLE);
        }

        // visto
        str_visto = imm.getVisto();
        if (str_visto.equals("1")) {
            altezzaLL = 1;

            str_str_visto.setVisibility(View.VISIBLE);
        }

        // incremento linearlayout dati
        if (altezzaLL == 1) {
            // topMargin is measured in pixels, so 50 is not scaled by screen density; this local
            // shadows the incr field, which stays 0.
            int incr = 50;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linea_dati.getLayoutParams();
            layoutParams.topMargin = incr;
            linea_dati.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) dati_fine.getLayoutParams();
            layoutParams2.topMargin = incr;
            dati_fine.setLayoutParams(layoutParams2);

            // A label is hidden explicitly when its flag is "0" so that a reused row does not keep
            // a label made visible for an earlier item; a flag that is neither "0" nor "1" leaves
            // the label in whatever state the view already had.
            if (str_nuovo.equals("0")) {
                str_str_nuovo.setVisibility(View.GONE);
            }

            if (str_visto.equals("0")) {
                str_str_visto.setVisibility(View.GONE);
            }
        }

        else {
            // Resetting the margins to 0 keeps a reused row from keeping the 50 applied for an
            // earlier new or seen item.
            int incr = 0;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linea_dati.getLayoutParams();
            layoutParams.topMargin = incr;
            linea_dati.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) dati_fine.getLayoutParams();
            layoutParams2.topMargin = incr;
            dati_fine.setLayoutParams(layoutParams2);

            if (str_nuovo.equals("0")) {
                str_str_nuovo.setVisibility(View.GONE);
            }

            if (str_visto.equals("0")) {
                str_str_visto.setVisibility(View.GONE);
            }
        }


        // mi piace
        Button btnMipiace = (Button) holder.btnMipiace,
                btnTipiace = (Button) holder.btnTipiace;

        // Any value other than "0" counts as liked: btnMipiace is hidden and btnTipiace, whose
        // click sends piace 0, is shown.
        str_mi_piace = imm.getMiPiace();
        if (!str_mi_piace.equals("0")) {
            Log.w("strMipaice", str_mi_piace);
            btnMipiace.setVisibility(View.GONE);
            btnTipiace.setVisibility(View.VISIBLE);
        } else {
            btnMipiace.setVisibility(View.VISIBLE);
            btnTipiace.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return immobiliList.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Holds the row's views and wires its buttons once, when the holder is created, not on each
     * bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView da_vedere, agency_id, prezzo, rif,
                request_id, nuovo, visto, prenota_visita, mi_piace, id,
                tipologia, locali, superficie, comune, provincia;
        public ImageView image;

        Button btnMipiace;
        Button btnTipiace;
        Button btnPrenotaVisita;
        TextView str_str_nuovo, str_str_visto;
        LinearLayout linea_dati, dati_fine;

        public MyViewHolder(View view) {
            super(view);

            // Credentials are reread on every holder creation and written into the shared static
            // config; missing keys fall back to "user" and "no_psw".
            SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
            configVars.username = prefs.getString("username","user");
            configVars.password = prefs.getString("password","no_psw");

            da_vedere = (TextView) itemView.findViewById(R.id.da_vedere);
            agency_id =(TextView) itemView.findViewById(R.id.agency_id);
            prezzo = (TextView) itemView.findViewById(R.id.prezzo);
            request_id = (TextView) itemView.findViewById(R.id.request_id);
            nuovo= (TextView) itemView.findViewById(R.id.nuovo);
            visto= (TextView) itemView.findViewById(R.id.visto);
            prenota_visita= (TextView) itemView.findViewById(R.id.prenota_visita);
            mi_piace= (TextView) itemView.findViewById(R.id.mi_piace);
            id= (TextView) itemView.findViewById(R.id.id);
            rif= (TextView) itemView.findViewById(R.id.rif_agenzia);

            tipologia = (TextView) itemView.findViewById(R.id.tipologia);
            locali  = (TextView) itemView.findViewById(R.id.locali);
            superficie  = (TextView) itemView.findViewById(R.id.superficie);
            comune = (TextView) itemView.findViewById(R.id.comune);
            provincia = (TextView) itemView.findViewById(R.id.provincia);

            image = (ImageView) itemView.findViewById(R.id.immagine2);

            btnMipiace = (Button) itemView.findViewById(R.id.btnMipiace);
            btnTipiace = (Button) itemView.findViewById(R.id.btnTipiace);
            // btnVai is an adapter field that each new holder overwrites, but the listener below
            // is attached to the view just found, so every row's button keeps its own listener.
            btnVai = (ImageButton) itemView.findViewById(R.id.btnVai);
            btnPrenotaVisita = (Button) itemView.findViewById(R.id.btnPrenotaVisita);

            str_str_nuovo = (TextView) itemView.findViewById(R.id.str_nuovo);
            str_str_visto = (TextView) itemView.findViewById(R.id.str_visto);
            linea_dati = (LinearLayout) itemView.findViewById(R.id.linea_dati);
            dati_fine = (LinearLayout) itemView.findViewById(R.id.dati_fine);

            // Reads the text present right after inflation, before any bind; the detail listener
            // overwrites this field with the bound value when clicked.
            requestID_btn = request_id.getText().toString();

            //
            // mi piace bottone!
            //

            btnMipiace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("strMipaice", str_mi_piace);

                    // These lookups return the same views the holder already stores in its fields.
                    Button btnMipiace = (Button) itemView.findViewById(R.id.btnMipiace),
                            btnTipiace = (Button) itemView.findViewById(R.id.btnTipiace);

                    // The buttons are swapped before the request is sent, and the task does not
                    // undo this, because its result is not used.
                    btnMipiace.setVisibility(View.GONE);

                    btnTipiace.setVisibility(View.VISIBLE);

                    TextView id = (TextView) itemView.findViewById(R.id.id);
                    id_mipiace = id.getText().toString();

                    TextView request_id = (TextView) itemView.findViewById(R.id.request_id);
                    str_request_id = request_id.getText().toString();

                    // Arguments go in as property id, then request id, matching args[0] and
                    // args[1] in the task. The list item's like flag is not changed here, so a
                    // later bind of this position shows the button that matches the model again.
                    new listaImmobiliRec.clickMiPiace().execute(id_mipiace, str_request_id);

                }

            });

            btnTipiace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btnMipiace = (Button) itemView.findViewById(R.id.btnMipiace),
                            btnTipiace = (Button) itemView.findViewById(R.id.btnTipiace);

                    btnMipiace.setVisibility(View.VISIBLE);

                    btnTipiace.setVisibility(View.GONE);

                    TextView id = (TextView) itemView.findViewById(R.id.id);
                    id_mipiace = id.getText().toString();

                    TextView request_id = (TextView) itemView.findViewById(R.id.request_id);
                    str_request_id = request_id.getText().toString();


                    // Same arguments as the like click; clickNonPiace differs only in sending
                    // piace 0.
                    new listaImmobiliRec.clickNonPiace().execute(id_mipiace, str_request_id);

                }

            });

            //
            // prenota visita bottone
            //

            btnPrenotaVisita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The button is disabled before the request is sent, and nothing in this
                    // adapter enables it again.
                    Button p =(Button) itemView.findViewById(R.id.btnPrenotaVisita);
                    p.setBackgroundColor(itemView.getResources().getColor(R.color.bianco));
                    p.setEnabled(false);
                    p.setText("Prenota visita");
                    p.setTextColor(itemView.getResources().getColor(R.color.colorButton));

                    TextView id = (TextView) itemView.findViewById(R.id.id);
                    id_mipiace = id.getText().toString();

                    TextView request_id = (TextView) itemView.findViewById(R.id.request_id);
                    str_request_id = request_id.getText().toString();

                    new listaImmobiliRec.clickPrenotaVisita().execute(id_mipiace, str_request_id);

                }

            });


            //
            // apri dettaglio immobile
            //

            btnVai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TextView id = (TextView) itemView.findViewById(R.id.id);
                    id_btn = id.getText().toString();

                    TextView request_id = (TextView) itemView.findViewById(R.id.request_id);
                    requestID_btn = request_id.getText().toString();


                    TextView agency_id = (TextView) itemView.findViewById(R.id.agency_id);
                    agency_id_btn = agency_id.getText().toString();

                    // The extras read from the row's TextViews identify the property; "Vetrina" is
                    // sent as "0", the same value the tasks send as vetrina.
                    Intent intent = new Intent(context, DettaglioImmobile.class);
                    intent.putExtra("id", id_btn);
                    intent.putExtra("request_id", requestID_btn);
                    intent.putExtra("agency_id", agency_id_btn);
                    intent.putExtra("Vetrina", "0");

                    Log.d("intentN", id_btn + " - " + requestID_btn + " - " + agency_id_btn);

                    context.startActivity(intent);

                }
            });
        }
    }


    //
    // mi piace
    //

    class clickMiPiace extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * LinkedHashMap keeps insertion order, so getUrlObj receives the parameters in the order
         * they are put here; piace goes in as the Integer 1, not the string "1".
         */
        protected String doInBackground(String... args) {

            // preparo parametri
            Map<String, Object> params = new LinkedHashMap <>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "0");
            params.put("piace", 1);
            params.put("agency_id", "1110");


            // la password non finisce nel log
            Map<String, Object> logParams = new LinkedHashMap<>(params);
            // Only the copy loses passwd, so params still carries it for the request.
            logParams.remove("passwd");
            Log.d("mi_piace_linkXX", logParams.toString());
            // chiamo il metodo che esegue il web method

            mB.getUrlObj(configVars.url_mi_piace,
                    params);
            // The result of getUrlObj is discarded and null goes to onPostExecute, which does
            // nothing with it.
            return null;
        }

        protected void onPostExecute(String file_url) {

        }

    }

    class clickNonPiace extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds the same parameters as clickMiPiace except that piace is 0, and nothing is
         * logged.
         */
        protected String doInBackground(String... args) {

            // preparo parametri
            Map<String, Object> params = new LinkedHashMap <>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "0");
            params.put("piace", 0);
            params.put("agency_id", "1110");

            // chiamo il metodo che esegue il web method

            mB.getUrlObj(configVars.url_mi_piace,
                    params);
            return null;
        }

        protected void onPostExecute(String file_url) {

        }

    }

    //
    // prenota visita
    //
    class clickPrenotaVisita extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends no piace key and posts to the visit-booking URL rather than the like URL.
         */
        protected String doInBackground(String... args) {

            // preparo parametri
            Map<String, Object> params = new LinkedHashMap <>();
            params.put("username", configVars.username);
            params.put("passwd", configVars.password);
            params.put("request_id", args[1]);
            params.put("property_id", args[0]);
            params.put("vetrina", "0");
            params.put("agency_id", "1110");

            // chiamo il metodo che esegue il web method

            mB.getUrlObj(configVars.url_prenota_visita,
                    params);
            return null;
        }

        /**
         * Empty, so the button stays disabled and the row is not refreshed after the request.
         */
        protected void onPostExecute(String file_url) {

        }

    }

}

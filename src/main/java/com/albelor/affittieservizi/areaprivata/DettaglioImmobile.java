/*
 * Shows the full detail page of one property. onCreate loads the stored login and the cached
 * property list, reads the property id and its context from the Intent, then starts infoImmobile.
 * infoImmobile fetches the property record in the background, turns each raw field into display
 * text, removes the layout rows of fields with no value, and finally binds the text and the image
 * list on the UI thread. The buttons start small AsyncTasks that post a visit booking, a like or
 * dislike, or a free-text message, or they open a new instance of this screen for the neighbouring
 * property. Every request carries the credentials held in the static configVars.
 */
package com.albelor.affittieservizi.areaprivata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.albelor.affittieservizi.agenziaaffittieservizi.MainActivity;
import com.albelor.affittieservizi.agenziaaffittieservizi.R;
import com.albelor.affittieservizi.areaprivata.adapters.imagesAdapter;
import com.albelor.affittieservizi.areaprivata.adapters.layoutRecImages;
import com.albelor.affittieservizi.areaprivata.adapters.listaImagesRec;
import com.albelor.affittieservizi.areaprivata.extra.metodiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Intent that opens this screen must carry extras under the keys id, request_id, agency_id and
 * Vetrina. onCreate copies them into fields and forwards them to the neighbouring detail screens
 * it opens, changing only id. request_id and Vetrina also reach the list screen opened on back.
 * Most state lives in instance fields that infoImmobile writes on the worker thread and
 * onPostExecute reads on the UI thread, so AsyncTask's ordering of those two steps is what keeps
 * the page consistent.
 */
public class DettaglioImmobile extends AppCompatActivity {
    //DICHIARO E ISTANZIO LE CONFIG VARS
    private static sysConfig configVars = new sysConfig();
    //DICHIARO E ISTANZIO EXTRA BASE
    private static metodiBase mB = new metodiBase();

    /**
     * infoImmobile and clickInviaMessaggio share this one dialog field. Each onPreExecute creates
     * a new dialog and stores it here, so every later dismiss call, including the delayed tick in
     * onProgressUpdate, acts on whichever dialog was stored last.
     */
    private ProgressDialog pDialog;

    Bitmap img_url = null;

    /**
     * Tick created in onProgressUpdate and posted through m_handler. It reposts itself every 100
     * ms to pace the closing of the loading dialog against the number of images.
     */
    Runnable m_handlerTask;
    Handler m_handler;
    /**
     * Tick counter for m_handlerTask, compared with url_n on each tick. It starts at 0 and nothing
     * in this class resets it, so each screen instance runs the dialog countdown once.
     */
    int tempo = 0;
    /**
     * Number of image URLs added to valoriLista in doInBackground. The dialog closes on the tick
     * where tempo reaches this value.
     */
    int url_n = 0;
    /**
     * Length of the images array in the response. It keeps its initial 0 when the response has no
     * usable images array; the image loop then adds nothing and onPostExecute closes the dialog
     * itself.
     */
    int lenImgs = 0;
    /**
     * Property id as echoed by the detail response, or "" when the key is missing. It is shown in
     * the id view and sent as property_id by clickInviaMessaggio, while the booking, like and
     * back-press requests send str_id from the Intent.
     */
    String id_json = "";
    /**
     * Request id from the Intent. It is sent with every request from this screen and forwarded to
     * the neighbouring detail screens and, as IdResearch, to the list screen opened on back.
     */
    String str_request_id = "";

    /**
     * Display strings for each property field, written in doInBackground and read in
     * onPostExecute. An empty string is the single marker for no value: it drives both the removal
     * of a row and the skipping of its setText.
     */
    String str_desc_it = "";
    String str_quartiere = "";
    String str_tipologia = "";
    String str_provincia = "";
    String str_comune = "";
    String str_prezzo = "";
    String str_frazione = "";
    String str_riferimento = "";
    String str_riscaldamento = "";
    String str_categoria = "";
    String str_climatizzatore = "";
    String str_contratto = "";
    String str_al_piano = "";
    String str_balconi = "";
    String str_arredamento = "";
    String str_n_piano = "";
    String str_n_piani_immo = "";
    String str_terrazzi = "";
    String str_classe_energetica = "";
    String str_ascensore = "";
    String str_ep = "";
    String str_stato = "";
    String str_ape = "";
    String str_locali = "";
    String str_anno = "";
    String str_anno_rist = "";
    String str_superficie = "";
    String str_superficie_commerciale = "";
    String str_piani_totali = "";
    String str_ingresso = "";
    String str_camere = "";
    String str_bagni = "";
    String str_cucina = "";
    String str_matrimoniali = "";
    String str_soggiorno = "";
    String str_soggiorno_mq = "";
    String str_ripostiglio = "";
    String str_altri_vani = "";
    String str_spazi_esterni = "";
    /**
     * Vetrina extra from the Intent. The value "1" selects the showcase update endpoint and
     * ListaVetrina on back; any other value selects the request endpoint and ListaImmobili. equals
     * is called on it, so the extra must be present.
     */
    String str_vetrina = "";
    /**
     * Raw trattativa_riservata flag, read only to decide whether the price is replaced by a fixed
     * label.
     */
    String str_trattativa_riservata="";
    String str_fotovoltaico="";
    /**
     * Raw kW value of the photovoltaic system. It is combined into str_fotovoltaico and never
     * shown on its own.
     */
    String str_fotovoltaico_kw="";
    String str_allarme="";
    /**
     * Raw ingresso_tradizionale flag. It only decides which label str_ingresso receives when an
     * entrance is present.
     */
    String str_ingresso_trad="";
    String str_doppie="";
    String str_singole="";
    String str_sala="";
    /**
     * Area companions of the room flags. When a _mq string is not "0", it replaces its flag's text
     * with the area followed by " mq".
     */
    String str_sala_mq="";
    String str_sala_pranzo="";
    String str_sala_pranzo_mq="";

    String str_studio="";
    String str_studio_mq="";
    String str_taverna="";
    String str_taverna_mq="";
    String str_garage1="";
    String str_garage1_mq="";
    String str_garage2="";
    String str_garage2_mq="";
    String str_box_auto="";
    String str_box_auto_mq="";
    String str_giardino_condo="";
    String str_giardino_condo_mq="";
    String str_giardino_priv="";
    String str_giardino_priv_mq="";
    String str_terreno="";
    String str_terreno_mq="";
    String str_piscina="";
    String str_posti_auto="";

    //DICHIARO VARIABILE VALORI LISTA PER POPOLARE LISTVIEW
    ArrayList<HashMap<String, String>> valoriLista = new ArrayList<HashMap<String, String>>();
    //DICHIARO VARIABILE PARAMS PER APPOGGIARE I DATI DA SPEDIRE NELLE CHIAMATE HTTP
    Map<String, Object> params = new LinkedHashMap<String, Object>();

    //INIZIALIZZO IL JSONOBJECT DETTAGLIO_IMMOBILE RISPOSTA DI getUrlObj
    JSONObject dettaglioImmobile = null;
    /**
     * Nested residenziali object of the response. optJSONObject gives null when the key is missing
     * or is not an object; every read in that block then throws and falls into its own catch.
     */
    JSONObject dettaglioImmobileResidenziali = null;

    //INIZIALIZZO IL JSONOBJECT JSONARRAY RISPOSTA DI getUrlObj
    JSONArray immaginiImmobile = null;
    JSONObject listaImages = null;
    //LISTA DEL TIPO DICHIARATO IN layoutRecImages
    private List<layoutRecImages> imageList = new ArrayList<>();
    //LISTA PERSONALIZZATA DEL TIPO listaImagesRec
    private listaImagesRec mAdapter;

    Button btnPrenotaVisitaSingoloImmobile;
    Button btnMipiaceSingoloImmobile;
    Button btnTipiaceSingoloImmobile;
    Button btnInviaRichieasta;
    Button btnImmobilePrecedente;
    Button btnImmobileSuccessivo;

    /**
     * View references looked up in onPostExecute, each only at the point where its value is
     * written.
     */
    ImageView immagine;
    TextView desc_it;
    TextView quartiere;
    TextView riferimento;
    TextView provincia;
    TextView comune;
    TextView frazione;
    TextView prezzo;
    TextView categoria;
    TextView tipologia;
    TextView tipologia_in;
    TextView contratto;
    TextView arredamento;
    TextView al_piano;
    TextView n_piano;
    TextView riscaldamento;
    TextView climatizzazione;
    TextView classe_energetica;
    TextView stato;
    TextView locali;
    TextView superficie;
    TextView superficie_comm;
    TextView n_piani_immo;
    TextView anno;
    TextView anno_rist;
    TextView ascensore;
    TextView fotovoltaico;
    TextView allarme;
    TextView balconi;
    TextView terrazzi;
    TextView id_immobile;
    TextView ep;
    TextView ape;
    TextView piani_totali;
    TextView ingresso;
    TextView camere;
    TextView matrimoniali;
    TextView bagni;
    TextView cucina;
    TextView soggiorno;
    TextView ripostiglio;
    TextView spazi_esterni;
    TextView doppie;
    TextView singole;
    TextView sala;
    TextView sala_pranzo;
    TextView studio;
    TextView taverna;
    TextView garage1;
    TextView garage2;
    TextView box_auto;
    TextView giardino_condominiale;
    TextView giardino_privato;
    TextView terreno;
    TextView piscina;
    TextView posti_auto;

    LinearLayout linea_bottoni;
    LinearLayout linea_bottoni_inviato;
    LinearLayout lineaImage;

    /**
     * Image list whose height onPostExecute sets to the sum of its rows, so all images are laid
     * out at once.
     */
    ListView lista;

    Context context;

    //INIZIALIZZO JSONARRAY
    JSONArray ar = null;

    /**
     * Property id from the Intent. It selects the record that infoImmobile fetches and locates the
     * current position in ar. The prev/next handlers overwrite it with the neighbour's id before
     * opening the new screen, so any request this instance makes afterwards carries that id.
     */
    String str_id;
    /**
     * Agency id from the Intent. It is sent only with the detail request and forwarded to the
     * neighbouring detail screens.
     */
    String str_agency_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //CONTEXT
        Gson gson = new Gson();
        getApplicationContext();
        //RICHIAMO L'OGGETTO IMMOBILIARE_STORE_DATA
        SharedPreferences sharedPref = getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
        // The stored login is written into the static configVars, which every instance shares and
        // which every request and the menu title read. Without stored values, the fallbacks "user"
        // and "no_psw" are sent as they are.
        configVars.username = sharedPref.getString("username", "user");
        configVars.password = sharedPref.getString("password", "no_psw");
        //------------------------------------------------------------------------------------------
        configVars.listaImmobili = sharedPref.getString("listaImmobili", "");
        // ar is the cached property list, a JSON array of objects with an id key, used only by the
        // prev/next buttons. If listaImmobili is missing, its default "" cannot be parsed; the
        // exception is logged and ar stays null.
        ar = null;
        try {
            ar = new JSONArray(configVars.listaImmobili);
            Log.d("arrayImmo", ar.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("arrayImmo", "ritenta");
        }
        //RICHIAMO L'INTENT PER OTTENERE GLI ELEMENTI INVIATI DALLA CHIAMATA DALLA ACTIVITY
        Bundle extras = getIntent().getExtras();
        // getExtras() must return a bundle here, so the caller has to put at least one extra. A
        // key that is absent comes back as null.
        str_id = extras.getString("id");
        str_request_id = extras.getString("request_id");
        str_agency_id = extras.getString("agency_id");
        str_vetrina = extras.getString("Vetrina");
        //ASSOCIO IL LAYOUT
        setContentView(R.layout.dettaglio_immobile);

        // This runs after setContentView so the task's view lookups and posted removals find the
        // inflated rows. onCreate is already on the UI thread, so runOnUiThread runs the body
        // immediately and execute() is called on the main thread. onPreExecute therefore shows the
        // loading dialog before the buttons below are wired.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new infoImmobile().execute();
            }
        });


        // A booking is sent once per screen. The button is restyled, relabelled and disabled on
        // the UI thread before the request starts, so further taps have no effect. The response of
        // the request is not read.
        btnPrenotaVisitaSingoloImmobile = (Button)findViewById(R.id.btnPrenotaVisitaSingoloImmobile);
        btnPrenotaVisitaSingoloImmobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PROVA TASTO","PRENOTA VISITA");
                btnPrenotaVisitaSingoloImmobile.setBackgroundColor(getResources().getColor(R.color.bianco));
                btnPrenotaVisitaSingoloImmobile.setEnabled(false);
                btnPrenotaVisitaSingoloImmobile.setText("Prenota visita");
                btnPrenotaVisitaSingoloImmobile.setTextColor(getResources().getColor(R.color.colorButton));
                new clickPrenotaVisita().execute();
            }
        });
        // The like and dislike buttons share one slot. Each click hides the pressed button, shows
        // the other, and posts piace 1 or 0 for str_id. btnTipiaceSingoloImmobile is assigned just
        // below, which is enough because clicks arrive only after onCreate has returned.
        btnMipiaceSingoloImmobile = (Button)findViewById(R.id.btnMipiaceSingoloImmobile);
        btnMipiaceSingoloImmobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PROVA TASTO","MI PIACE");
                btnMipiaceSingoloImmobile.setVisibility(View.GONE);
                btnTipiaceSingoloImmobile.setVisibility(View.VISIBLE);
                new clickMiPiace().execute();
            }
        });

        btnTipiaceSingoloImmobile = (Button)findViewById(R.id.btnTipiaceSingoloImmobile);
        btnTipiaceSingoloImmobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PROVA TASTO","NON MI PIACE");
                btnTipiaceSingoloImmobile.setVisibility(View.GONE);
                btnMipiaceSingoloImmobile.setVisibility(View.VISIBLE);
                new clickNonPiace().execute();
            }
        });
        // Sends the typed message. The task itself reads the text and clears the field.
        btnInviaRichieasta = (Button)findViewById(R.id.btnRichiediInfo);
        btnInviaRichieasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new clickInviaMessaggio().execute();
            }
        });
        // Locates str_id in ar by a full linear scan. With duplicate ids the last match wins. An
        // id that is not in the list leaves the index at 0, so Precedente then does nothing.
        // Example: ids 10, 20, 30 with str_id "20" give index 1 and open the screen for 10.
        btnImmobilePrecedente = (Button)findViewById(R.id.btnPrev);
        btnImmobilePrecedente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("return_immo","PREMO PRECEDENTE");
                int index_immobile = 0;
                // The scan needs ar to have been parsed in onCreate. An element without an id
                // throws JSONException, which is logged, and the scan carries on with the next
                // element.
                for(int d = 0;d < ar.length();d++){
                    try {
                        String id_immobile_iterato = ar.getJSONObject(d).getString("id");
                        Log.d("OGGETTI ITERATI",ar.getJSONObject(d).toString());
                        Log.d("ID ITERATI",id_immobile_iterato);
                        if(str_id.equals(id_immobile_iterato)){
                            index_immobile = d;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("arrayImmo","ritenta");
                    }
                }
                Log.d("INDICEATTUALE", String.valueOf(index_immobile));

                // Index 0 is the first property and has no predecessor, so the click is ignored
                // there.
                if(index_immobile>0){

                    int precedente_id=index_immobile-1;

                        try {
                            String id_immobile_iterato=  ar.getJSONObject(precedente_id).getString("id");
                            Log.d("OGGETTPRECEDENTE",ar.getJSONObject(precedente_id).toString());
                            Log.d("IDPRECEDENTE",id_immobile_iterato);
                            // From here str_id of this still-running instance points to the
                            // neighbour. The new DettaglioImmobile receives the same request,
                            // agency and Vetrina extras, with only the id changed. Because it is
                            // started from the application context, FLAG_ACTIVITY_NEW_TASK is
                            // required. This instance does not call finish().
                            str_id=id_immobile_iterato;
                            Intent nuovo_id = new Intent(getApplicationContext(),DettaglioImmobile.class);
                            nuovo_id.putExtra("id",str_id);
                            nuovo_id.putExtra("request_id",str_request_id);
                            nuovo_id.putExtra("agency_id",str_agency_id);
                            nuovo_id.putExtra("Vetrina",str_vetrina);
                            nuovo_id.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(nuovo_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("arrayImmo","ritenta");
                        }

                }

            }
        });
        //BOTTONE CHE MI PORTA AL DETTAGLIO SUCCESSIVO
        btnImmobileSuccessivo = (Button)findViewById(R.id.btnNext);
        // Mirror of the Precedente handler. Example: ids 10, 20, 30 with str_id "20" open 30,
        // while str_id "30" sits at index 2, equal to length minus one, so nothing happens. An id
        // missing from ar counts as index 0, so Successivo then opens the second element.
        btnImmobileSuccessivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("return_immo","PREMO SUCCESSIVO");
                int index_immobile = 0;
                for(int d = 0;d < ar.length();d++){
                    try {
                        String id_immobile_iterato = ar.getJSONObject(d).getString("id");
                        Log.d("OGGETTI ITERATI",ar.getJSONObject(d).toString());
                        Log.d("ID ITERATI",id_immobile_iterato);
                        if(str_id.equals(id_immobile_iterato)){
                            index_immobile = d;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("arrayImmo","ritenta");
                    }
                }
                Log.d("INDICEATTUALE", String.valueOf(index_immobile));

                // With an empty ar the bound is minus one and index 0 fails it, so nothing is
                // opened.
                if(index_immobile<ar.length()-1){

                    int prossimo_id=index_immobile+1;
                    try {
                        String id_immobile_iterato=  ar.getJSONObject(prossimo_id).getString("id");
                        Log.d("OGGETTPRECEDENTE",ar.getJSONObject(prossimo_id).toString());
                        Log.d("IDPRECEDENTE",id_immobile_iterato);
                        str_id=id_immobile_iterato;
                        Intent nuovo_id = new Intent(getApplicationContext(),DettaglioImmobile.class);
                        nuovo_id.putExtra("id",str_id);
                        nuovo_id.putExtra("request_id",str_request_id);
                        nuovo_id.putExtra("agency_id",str_agency_id);
                        nuovo_id.putExtra("Vetrina",str_vetrina);
                        nuovo_id.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(nuovo_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("arrayImmo","ritenta");
                    }

                }

            }
        });
    }



    @Override
    public void onBackPressed() {
        // The update is posted on a plain thread that is neither joined nor tied to the activity
        // lifecycle. The screen closes and the next one opens without waiting for the response,
        // and any failure, a network error included, is only printed.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                try {
                    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
                    parameters.put("username",configVars.username);
                    parameters.put("passwd",configVars.password);
                    parameters.put("request_id",str_request_id);
                    parameters.put("property_id",str_id);
                    parameters.put("vetrina",str_vetrina);
                    // Here and in the click tasks agency_id is a fixed literal, whereas the detail
                    // request sends str_agency_id.
                    parameters.put("agency_id","1110");
                    // Vetrina "1" reports to the showcase update endpoint and any other value to
                    // the request update endpoint. Both receive the same parameters.
                    if(str_vetrina.equals("1")) {
                        mB.getUrlObj(configVars.url_aggiorna_vetrina, parameters);
                    }else{
                        mB.getUrlObj(configVars.url_aggiorna_richiesta, parameters);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // start the thread!
        t.start();

        // The default back handling finishes this screen. The list screen is then started
        // explicitly with the extras it needs.
        super.onBackPressed();

        // Showcase branch: ListaVetrina receives the request id under IdResearch together with the
        // Vetrina flag.
        if(str_vetrina.equals("1")) {
            Intent intent_torna_a_vetrina = new Intent(getApplicationContext(), ListaVetrina.class);
            intent_torna_a_vetrina.putExtra("IdResearch", str_request_id);
            intent_torna_a_vetrina.putExtra("Vetrina", str_vetrina);
            startActivity(intent_torna_a_vetrina);
        }else{
            Intent intent_torna_a_vetrina = new Intent(getApplicationContext(), ListaVetrina.class);
            // Request branch: ListaImmobili receives the request id, the Vetrina flag, and the
            // three counters TotRisu, totBadge and TotNovita, all set to "0".
            Intent intent_torna_a_richieste = new Intent(getApplicationContext(),  ListaImmobili.class);
            intent_torna_a_richieste.putExtra("IdResearch", str_request_id);
            intent_torna_a_richieste.putExtra("Vetrina", str_vetrina);
            intent_torna_a_richieste.putExtra("TotRisu", "0");
            intent_torna_a_richieste.putExtra("totBadge", "0");
            intent_torna_a_richieste.putExtra("TotNovita", "0");
            startActivity(intent_torna_a_richieste);
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the username that onCreate loaded into configVars as the title of the user item.
        // Returning true makes the menu visible.
        getMenuInflater().inflate(R.menu.menu_area_privata, menu);
        MenuItem item = menu.findItem(R.id.user_menu);

        item.setTitle(configVars.username);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent i;
        Intent intent_nuova_richiesta;
        // Dashboard opens MainActivity and nuova_richiesta opens FormRichiesta, both without
        // extras. Every item, handled or not, is then passed to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.dashboard_menu:
                i = new Intent(getApplicationContext(),MainActivity.class);
                startActivity(i);
                break;
            case R.id.nuova_richiesta:
                intent_nuova_richiesta = new Intent(getApplicationContext(),FormRichiesta.class);
                startActivity(intent_nuova_richiesta);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Booking request whose response from url_prenota_visita is discarded. onPostExecute does
     * nothing, and the button stays disabled whatever the outcome.
     */
    class clickPrenotaVisita extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... args) {
            // Each click task builds its own LinkedHashMap, which keeps keys in insertion order
            // when iterated. str_id and str_vetrina are read when doInBackground runs, after any
            // overwrite by the prev/next handlers.
            Map<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("username",configVars.username);
            parameters.put("passwd",configVars.password);
            parameters.put("request_id",str_request_id);
            parameters.put("property_id",str_id);
            parameters.put("vetrina",str_vetrina);
            parameters.put("agency_id","1110");
            mB.getUrlObj(configVars.url_prenota_visita,parameters);

            return null;
        }

        protected void onPostExecute(String file_url) {

        }
    }
    /**
     * Withdraws the like. It uses the same endpoint and parameters as clickMiPiace, with piace
     * sent as the Integer 0 instead of 1. The response is discarded, so the buttons show the new
     * state whether or not the request succeeds.
     */
    class clickNonPiace extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... args) {
            Map<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("username",configVars.username);
            parameters.put("passwd",configVars.password);
            parameters.put("request_id",str_request_id);
            parameters.put("property_id",str_id);
            parameters.put("vetrina",str_vetrina);
            parameters.put("piace",0);
            parameters.put("agency_id","1110");
            mB.getUrlObj(configVars.url_mi_piace,parameters);

            return null;
        }

        protected void onPostExecute(String file_url) {

        }
    }

    /**
     * Records the like with piace sent as the Integer 1. The whole parameter map is logged before
     * the request, and the response is discarded.
     */
    class clickMiPiace extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... args) {
            Map<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("username",configVars.username);
            parameters.put("passwd",configVars.password);
            parameters.put("request_id",str_request_id);
            parameters.put("property_id",str_id);
            parameters.put("vetrina",str_vetrina);
            parameters.put("piace",1);
            parameters.put("agency_id","1110");
            Log.d("mi_piace_linkXX",parameters.toString());
            mB.getUrlObj(configVars.url_mi_piace,parameters);

            return null;
        }

        protected void onPostExecute(String file_url) {

        }
    }

    /**
     * Sends the text typed in the messaggio view behind a non-cancelable dialog, then clears the
     * field. property_id here is id_json from the detail response; before infoImmobile has
     * finished it is still "" and is sent as such.
     */
    class clickInviaMessaggio extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared pDialog, so onPostExecute below closes this dialog unless
            // another task has stored a newer one in the meantime.
            pDialog = new ProgressDialog(DettaglioImmobile.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_invia_msg));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {
            // The view is read on the worker thread. Clearing it is posted back to the UI thread
            // further down.
            TextView messaggio = (TextView) findViewById(R.id.messaggio);
            linea_bottoni = (LinearLayout) findViewById(R.id.linea_dati_bottoni);

            String get_message=messaggio.getText().toString();
            Map<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("username",configVars.username);
            parameters.put("passwd",configVars.password);
            parameters.put("request_id",str_request_id);
            parameters.put("agency_id","1110");
            parameters.put("property_id",id_json);
            parameters.put("messaggio",get_message);
            // getUrlObj must return an object here, since optString is called on it. A missing
            // result key yields "".
            JSONObject json = mB.getUrlObj(configVars.url_invia_messaggio,parameters);
            //DICHIARO RISULTATO
            String result = json.optString("result");
            Log.d("RISULTATO", result);
            result.equals("OK");
            Log.d("clc", json.toString()+" - "+parameters.toString());
            // The field is cleared only after the request returns, whatever the result value is.
            runOnUiThread(new Runnable() {
                public void run() {
                    messaggio.setText("");
                }
            });
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(String file_url) {
            // Closes whichever dialog the shared field holds at this moment.
            pDialog.dismiss();
        }
    }
    //DICHIARO E INSTANZIO LA CLASSE ASYNCTASK PER LO SCARICAMENTO DELLE INFORMAZIONI DALLA CHIAMATA URL
    class infoImmobile extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread Show Progress Dialog
         **/
        @Override
        protected void onPreExecute() {
            // valoriLista is cleared before the dialog is shown, so a second run starts from an
            // empty image list. The dialog cannot be cancelled; the tick in onProgressUpdate
            // closes it, or onPostExecute does when there are no images.
            super.onPreExecute();
            valoriLista.clear();
            pDialog = new ProgressDialog(DettaglioImmobile.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_dettaglio_immobile));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Scarica il dettaglio dell'immobile dall'url
         */
        protected String doInBackground(String... args) {


            // params is the shared field map, and put replaces earlier values under the same keys.
            // Repeated runs therefore still send only these four entries, with agency_id taken
            // from the Intent.
            params.put("username",configVars.username);
            params.put("passwd",configVars.password);
            params.put("property_id",str_id);
            params.put("agency_id",str_agency_id);

            // getUrlObj must return an object, since toString is called on it next. All fields
            // below are read with optString, which yields "" for a missing key, so a missing field
            // and an empty one are treated alike.
            dettaglioImmobile = mB.getUrlObj(configVars.url_dettaglio_immobile,params);

            Log.d("return_immo",dettaglioImmobile.toString());
            id_json = dettaglioImmobile.optString("id");

            // The description is the one field hidden by setting linea_desc to GONE instead of
            // going through hideView. Its container therefore keeps its place in the hierarchy and
            // needs no GridLayout parent.
            try{
                //esegue la procedura di prendere il valore del desc_it
                str_desc_it = dettaglioImmobile.optString("desc_it");
                //se il valore è vuoto metto ""
                if(str_desc_it.equals("")){
                    str_desc_it = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_desc);
                            box_info.setVisibility(View.GONE);
                        }
                    });
                }
                //se il valore corrisponde a null
            }catch (Exception e){
                str_desc_it = "";
            }
            // Each field from here on follows one pattern: read it and, if it has no value, post a
            // UI-thread removal of its row through hideView. Those posts queue ahead of
            // onPostExecute, so the rows are gone before binding. A catch only resets the string
            // and does not remove the row.
            try{
                //esegue la procedura di prendere il valore del riferimento
                str_riferimento = dettaglioImmobile.optString("rif");
                //se il valore è vuoto metto ""
                if(str_riferimento.equals("")){
                    str_riferimento = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_riferimento);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_riferimento = "";
            }

            try{
                //esegue la procedura di prendere il valore della provincia
                str_provincia = dettaglioImmobile.optString("provincia");
                //se il valore è vuoto metto ""
                if(str_provincia.equals("")){
                    str_provincia = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_provincia);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_provincia = "";
            }
            // comune_value has no row of its own, so nothing is hidden for it. When it is empty,
            // onPostExecute falls back through frazione, comune and provincia.
            try{
                //esegue la procedura di prendere il valore del quartiere
                str_quartiere = dettaglioImmobile.optString("comune_value");
            //se il valore corrisponde a null
            }catch (Exception e){
                str_quartiere = "";
            }
            try{
                //esegue la procedura di prendere il valore del comune
                str_comune = dettaglioImmobile.optString("comune");
                //se il valore è vuoto metto ""
                if(str_comune.equals("")){
                    str_comune = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_comune);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_comune = "";
            }
            try{
                //esegue la procedura di prendere il valore della frazione
                str_frazione = dettaglioImmobile.optString("frazione");
                //se il valore è vuoto metto ""
                if(str_frazione.equals("")){
                    str_frazione = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_frazione);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_frazione = "";
            }
            // An empty prezzo removes the row. Otherwise any trattativa_riservata other than "0",
            // including a missing key read as "", replaces the amount with "Tratt. Riservata";
            // only "0" shows the amount. Example: prezzo "150000" with trattativa_riservata "0"
            // gives "€ 150000".
            try{
                //esegue la procedura di prendere il valore del prezzo
                str_prezzo = dettaglioImmobile.optString("prezzo");
                str_trattativa_riservata = dettaglioImmobile.optString("trattativa_riservata");
                //se il valore è vuoto metto ""
                if(str_prezzo.equals("")){
                    str_prezzo = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_prezzo);
                            hideView(box_info);
                        }
                    });
                    //SE LA TRATTATIVA E' RISERVATA
                }else if(!str_trattativa_riservata.equals("0")){
                    str_prezzo = "Tratt. Riservata";
                }
                else{
                    str_prezzo = "€ "+str_prezzo;
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_prezzo = "";
            }
            try{
                //esegue la procedura di prendere il valore della categoria
                str_categoria = dettaglioImmobile.optString("categoria");
                //se il valore è vuoto metto ""
                if(str_categoria.equals("")){
                    str_categoria = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_categoria);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_categoria = "";
            }
            try{
                //esegue la procedura di prendere il valore della tipologia
                str_tipologia = dettaglioImmobile.optString("tipologia");
                //se il valore è vuoto metto ""
                if(str_tipologia.equals("")){
                    str_tipologia = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_tipologia);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_tipologia = "";
            }
            try{
                //esegue la procedura di prendere il valore del contratto
                str_contratto = dettaglioImmobile.optString("contratto");
                //se il valore è vuoto metto ""
                if(str_contratto.equals("")){
                    str_contratto = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_contratto);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_contratto = "";
            }
            // piano arrives with HTML entities. "&deg;" becomes ° and "&ugrave;" becomes ù, so
            // "1&deg;" shows as "1°".
            try{
                //esegue la procedura di prendere il valore al_piano
                str_al_piano = dettaglioImmobile.optString("piano").replace("&deg;", "\u00b0").replace("&ugrave;", "\u00f9");
                //se il valore è vuoto metto ""

                if(str_al_piano.equals("")){
                    str_al_piano = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_al_piano);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_al_piano = "";
            }
            // piani fills n_piano, and its row is linea_dati_n_totali. Only "" removes the row, so
            // "0" is shown as is.
            try{
                //esegue la procedura di prendere il valore degli n piani
                str_n_piano =  dettaglioImmobile.optString("piani");
                //se il valore è vuoto metto ""
                if(str_n_piano.equals("")){
                    str_n_piano = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_n_totali);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_n_piano = "";
            }
            try{
                //esegue la procedura di prendere il valore della classe energetica
                str_classe_energetica = dettaglioImmobile.optString("classe_energetica");
                //se il valore è vuoto metto ""
                if(str_classe_energetica.equals("")){
                    str_classe_energetica = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_classe_energetica);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_classe_energetica = "";
            }
            // For stato, "0" counts as missing as well as "", so a zero code removes the row
            // instead of being shown.
            try{
                //esegue la procedura di prendere il valore dello stato
                str_stato = dettaglioImmobile.optString("stato");
                //se il valore è vuoto metto ""
                if(str_stato.equals("") || str_stato.equals("0")){
                    str_stato = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_stato);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_stato = "";
            }
            try{
                //esegue la procedura di prendere il valore dei locali
                str_locali = dettaglioImmobile.optString("locali");
                //se il valore è vuoto metto ""
                if(str_locali.equals("")){
                    str_locali = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_locali);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_locali = "";
            }
            // Both areas also treat "0" as missing, so a zero area removes its row rather than
            // showing 0.
            try{
                //esegue la procedura di prendere il valore della superficie
                str_superficie = dettaglioImmobile.optString("superficie");
                //se il valore è vuoto metto ""
                if(str_superficie.equals("") || str_superficie.equals("0")){
                    str_superficie = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_superficie);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_superficie = "";
            }
            try{
                //esegue la procedura di prendere il valore della sup_commerciale
                str_superficie_commerciale = dettaglioImmobile.optString("sup_commerciale");
                //se il valore è vuoto metto ""
                if(str_superficie_commerciale.equals("") || str_superficie_commerciale.equals("0")){
                    str_superficie_commerciale = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_superficie_commerciale);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_superficie_commerciale = "";
            }

            // The row depends on the raw value: "" or "0" removes it, and any other value leaves
            // it in the layout.
            try{
                //esegue la procedura di prendere il valore dei piani dell'immobile
                str_n_piani_immo = dettaglioImmobile.optString("n_piani_imm");
                //se il valore è vuoto metto ""
                if(str_n_piani_immo.equals("") || str_n_piani_immo.equals("0")){
                    str_n_piani_immo = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_n_piani_immo);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_n_piani_immo = "";
            }
            //la voce dei piani dell'immobile non viene mostrata
            str_n_piani_immo = "";
            // From here str_n_piani_immo is always empty, so onPostExecute never writes it. A row
            // kept above therefore keeps its layout text.
            Log.d("NPIANO", str_n_piani_immo);
            // Both years are shown as received. Only "" removes their rows, so "0" stays visible.
            try{
                //esegue la procedura di prendere il valore dell'anno di costruzione
                str_anno = dettaglioImmobile.optString("anno_costruzione");
                //se il valore è vuoto metto ""
                if(str_anno.equals("")){
                    str_anno = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_anno);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_anno = "";
            }
            try{
                //esegue la procedura di prendere il valore dell'anno di ristrutturazione
                str_anno_rist = dettaglioImmobile.optString("anno_ristrutturazione");
                //se il valore è vuoto metto ""
                if(str_anno_rist.equals("")){
                    str_anno_rist = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_anno_ristrutturazione);
                            hideView(box_info);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){
                str_anno_rist = "";
            }

            //------------------------------------------------------------------------------------------------
            try{
                //ESEGUO L'OGGETTO RESIDENZIALI
                dettaglioImmobileResidenziali = dettaglioImmobile.optJSONObject("residenziali");
                //----------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del riscaldamento
                    str_riscaldamento = dettaglioImmobileResidenziali.optString("riscaldamento");
                    //se il valore è vuoto metto ""
                    if(str_riscaldamento.equals("")){
                        str_riscaldamento = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_riscaldamento);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    // If residenziali is absent, the read above threw a NullPointerException.
                    // Every catch in this block then only resets its string, so the rows stay in
                    // the layout and onPostExecute leaves them unfilled.
                    str_riscaldamento = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore della climatizzazione
                    str_climatizzatore = dettaglioImmobileResidenziali.optString("condizionatore");
                    //se il valore è vuoto metto ""
                    if(str_climatizzatore.equals("") || str_climatizzatore.equals("0")){
                        // Climate control also treats "0" as missing, and onPostExecute checks for
                        // "0" again before writing.
                        str_climatizzatore = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_climatizzazione);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_climatizzatore = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del_fotovoltaico
                    str_fotovoltaico = dettaglioImmobileResidenziali.optString("fotovoltaico");
                    // "" or "0" in fotovoltaico removes the row. Otherwise a kW value of "0" shows
                    // "Si", and any other kW value is shown with the unit. Example: fotovoltaico
                    // "1" with fotovoltaico_kw "3" gives "3 kw".
                    str_fotovoltaico_kw = dettaglioImmobileResidenziali.optString("fotovoltaico_kw");
                    //se i valori sono vuoti metto ""
                    if(str_fotovoltaico.equals("") || str_fotovoltaico.equals("0") || str_fotovoltaico.equals("")){
                        str_fotovoltaico = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_n_fotovoltaico);
                                hideView(box_info);
                            }
                        });
                    //altrimenti
                    }else{
                        //se  kw è uguale a zero
                        if(str_fotovoltaico_kw.equals("0")){
                            //allo fotovoltaico assegno si
                            str_fotovoltaico = "Si";
                            //se è diverso da 0
                        }else{
                            //allo fotovoltaico_kw assamo i kw
                            str_fotovoltaico = str_fotovoltaico_kw+" kw";
                        }
                    }
                    //se il valore corrisponde a null
                }catch (Exception e){
                    str_fotovoltaico = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del allarme
                    str_allarme = dettaglioImmobileResidenziali.optString("allarme");
                    //se il valore è 0
                    if(str_allarme.equals("") || str_allarme.equals("0")){
                        // Alarm, balconies and terraces all treat "0" like "" and remove the row.
                        // Any other raw value is shown as received.
                        str_allarme = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_allarme);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_allarme = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del balconi
                    str_balconi = dettaglioImmobileResidenziali.optString("balcone");
                    //se il valore è vuoto
                    if(str_balconi.equals("") || str_balconi.equals("0")){
                        str_balconi = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_balconi);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_balconi = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore allo terrazzi
                    str_terrazzi = dettaglioImmobileResidenziali.optString("terrazzo");
                    //se il valore è vuoto metto ""
                    if(str_terrazzi.equals("") || str_terrazzi.equals("0")){
                        str_terrazzi = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_terrazzi);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_terrazzi = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore allo arredo
                    str_arredamento = dettaglioImmobileResidenziali.optString("arredamento");
                    //se il valore è vuoto
                    Log.d("ARREDAXXX",str_arredamento);
                    // Furnishing is a text field: only "" removes the row, and any other value,
                    // "0" included, is shown as received.
                    if(str_arredamento.equals("")){
                        str_arredamento = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_arredamento);
                                hideView(box_info);
                            }
                        });


                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_arredamento = "";
                }

                //---------------------------------------------------------------------------------------------------
                Log.d("ARREDAXXX",str_arredamento);
                // The row depends only on ingresso_indipendente: "" or "0" removes it. Otherwise
                // ingresso_tradizionale "1" shows "Tradizionale" and any other value shows
                // "Indipendente". Example: indipendente "1" with tradizionale "0" gives
                // "Indipendente".
                try{
                    //esegue la procedura di prendere il valore del ingresso
                    str_ingresso = dettaglioImmobileResidenziali.optString("ingresso_indipendente");
                    //ESEGUO IL VALORE TRADIZIONALE E INDIPENDENTE
                    str_ingresso_trad = dettaglioImmobileResidenziali.optString("ingresso_tradizionale");
                    //se il valore è vuoto
                    if(str_ingresso.equals("") || str_ingresso.equals("0")){
                        str_ingresso = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_ingresso);
                                hideView(box_info);
                            }
                        });
                    }else {
                        //se risulta tradizionale
                        if(str_ingresso_trad.equals("1")){
                            //il valore str_ingresso è uguale a TRADIZIONALE
                            str_ingresso = "Tradizionale";
                            //altrimenti
                        }else{
                            //il valore str_ingresso è uguale a INDIPENDENTE
                            str_ingresso = "Indipendente";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_ingresso = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del camere
                    str_camere = dettaglioImmobileResidenziali.optString("camere");
                    //se il valore è vuoto
                    if(str_camere.equals("") || str_camere.equals("0")){
                        // Rooms count as missing when "" or "0", so the row is removed in both
                        // cases.
                        str_camere = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_camere);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_camere = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore delle camere matrimoniali
                    str_matrimoniali = dettaglioImmobileResidenziali.optString("matrimoniali");
                    //se il valore è 0
                    if(str_matrimoniali.equals("0")){
                        // For matrimoniali, doppie and singole only "0" removes the row. A missing
                        // key reads as "" and keeps the row, which onPostExecute then leaves
                        // unfilled.
                        str_matrimoniali = "";
                        str_matrimoniali = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_matrimoniali);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_matrimoniali = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore delle camere doppie
                    str_doppie = dettaglioImmobileResidenziali.optString("doppie");
                    //se il valore è 0
                    if(str_doppie.equals("0")){
                        str_doppie = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_doppie);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_doppie = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore delle camere singole
                    str_singole = dettaglioImmobileResidenziali.optString("singole");
                    //se il valore è 0
                    if(str_singole.equals("0")){
                        str_singole = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_singole);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_doppie = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore bagni
                    str_bagni = dettaglioImmobileResidenziali.optString("bagni");
                    //se il valore è 0 o vuoto
                    if(str_bagni.equals("0") || str_bagni.equals("")){
                        // Bathrooms treat "0" and "" alike and remove the row for either.
                        str_bagni = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_bagni);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_bagni = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore della cucina
                    str_cucina = dettaglioImmobileResidenziali.optString("cucina");
                    //se il valore è vuoto
                    if(str_cucina.equals("")){
                        // The kitchen is a text field: only "" removes its row, and any other
                        // value is shown as received.
                        str_cucina = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_cucina);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_cucina = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del soggiorno
                    str_soggiorno = dettaglioImmobileResidenziali.optString("soggiorno");

                    //ESEGUO IL VALORE DEL SOGGIORNO MQ
                    str_soggiorno_mq = dettaglioImmobileResidenziali.optString("soggiorno_mq");

                    //se il valore è uguale a 0
                    if(str_soggiorno.equals("0")){
                        // Rule shared by soggiorno and by the rooms and outdoor spaces that
                        // follow. A flag of "0" removes the row. Otherwise an area other than "0"
                        // is shown as the area followed by " mq", and an area of "0" falls back to
                        // "Si". Example: soggiorno "1" with soggiorno_mq "28" gives "28 mq"; with
                        // soggiorno_mq "0" it gives "Si".
                        str_soggiorno = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_soggiorno);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    } else {
                        //EVITO VALORI ZERO SE è 0	IL VALORE SARA SI
                        if(!str_soggiorno_mq.equals("0")){
                            //MOSTRO QUELLO MQ
                            str_soggiorno = str_soggiorno_mq+" mq";
                            //altrimenti
                        }else{
                            //MOSTRO SI
                            str_soggiorno = "Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    //allora viene svuotato
                    str_soggiorno = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore della sala
                    str_sala = dettaglioImmobileResidenziali.optString("sala");
                    //ESEGUO IL VALORE str_sala_mq
                    str_sala_mq = dettaglioImmobileResidenziali.optString("sala_mq");
                    //se il valore è uguale a 0
                    if(str_sala.equals("0")){
                        // Same flag and area rule as soggiorno. Example: sala "1" with sala_mq
                        // "40" gives "40 mq".
                        str_sala = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_sala);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else {
                        //SE NON è PIù 0	IL VALORE STR_SALA_MQ
                        if(!str_sala_mq.equals("0")){
                            //IL VALORE E' str_sala_mq
                            str_sala = str_sala_mq+" mq";
                                //altrimenti
                        }else{
                            //MOSTRO SI
                            str_sala = "Si";
                        }
                    }

                //se il valore corrisponde a null
                }catch (Exception e){
                    str_sala = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore della sala pranzo
                    str_sala_pranzo = dettaglioImmobileResidenziali.optString("sala_pranzo");
                    //ESEGUO IL VALORE DELLA SALA PRANZO MQ
                    str_sala_pranzo_mq = dettaglioImmobileResidenziali.optString("sala_pranzo_mq");
                    //se il valore è uguale a 0
                    if(str_sala_pranzo.equals("0")){
                        // Same flag and area rule. Example: sala_pranzo "1" with sala_pranzo_mq
                        // "0" gives "Si".
                        str_sala_pranzo = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_sala_pranzo);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else{
                        //str_sala_pranzo !=0	CONTROLLO SE IL MQ E' DIVERSO DA 0
                        if(!str_sala_pranzo_mq.equals("0")){
                            //MOSTRO IL VALORE DELLA STR_SALA_PRANZO_MQ
                            str_sala_pranzo = str_sala_pranzo_mq+" mq";
                            //altrimenti
                        }else{
                            //MOSTRO SI
                            str_sala_pranzo = "Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_sala_pranzo = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del studio
                    str_studio = dettaglioImmobileResidenziali.optString("studio");
                    //ESEGUO IL VALORE DELLO STUDIO MQ
                    str_studio_mq = dettaglioImmobileResidenziali.optString("studio_mq");
                    //se il valore è uguale a 0
                    if(str_studio.equals("0")){
                        str_studio = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_studio);
                                hideView(box_info);
                            }
                        });
                    }else {
                        //se lo studio mq è diverso da 0
                        if(!str_studio_mq.equals("0")){
                            //stampo il valore di studio
                            str_studio = str_studio_mq+" mq";
                            //altrimenti
                        }else{
                            //MOSTRO SI
                            str_studio = "Si";
                        }
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_studio = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore della taverna
                    str_taverna = dettaglioImmobileResidenziali.optString("taverna");
                    //ESEGUO IL VALORE DELLA TAVERNA MQ
                    str_taverna_mq = dettaglioImmobileResidenziali.optString("taverna_mq");
                    //se il valore è uguale a 0
                    if(str_taverna.equals("0")){
                        str_taverna = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_taverna);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else {
                        //se str_taverna_mq è diverso da 0
                        if(!str_taverna_mq.equals("0")){
                            //IL VALORE DI TAVERNA è IL MQ
                            str_taverna = str_taverna_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_taverna = "Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_taverna = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del ripostiglio
                    str_ripostiglio = dettaglioImmobileResidenziali.optString("ripostiglio");
                    //se il valore è 0
                    if(str_ripostiglio.equals("0")){
                        // Only "0" removes the storage row. Any other raw value is kept, and
                        // onPostExecute writes "Si" for it rather than the value itself.
                        str_ripostiglio = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_ripostiglio);
                                hideView(box_info);
                            }
                        });

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_ripostiglio = "";
                }

                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del garage uno
                    str_garage1 = dettaglioImmobileResidenziali.optString("garage1");
                    //ESEGUO IL VALORE DEL GARAGE 1 MQ
                    str_garage1_mq = dettaglioImmobileResidenziali.optString("garage1_mq");
                    //SE IL VALORE è 0
                    if(str_garage1.equals("0")){
                        // Garages, box, gardens and land use the same flag and area rule. Each
                        // ends up as "" only when its flag is "0" or its read threw, which matters
                        // for the combined check at the end of this block.
                        str_garage1 = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_garage1);
                                hideView(box_info);
                            }
                        });
                    }else{
                        //se il garage 1 mq e' diverso da 0
                        if(!str_garage1_mq.equals("0")){
                            //IL VALORE E' IL MQ
                            str_garage1 = str_garage1_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_garage1 = "Si";
                        }
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_garage1 = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del garage due
                    str_garage2 = dettaglioImmobileResidenziali.optString("garage2");
                    //ESEGUO IL VALORE DEL GARAGE 2 MQ
                    str_garage2_mq = dettaglioImmobileResidenziali.optString("garage2_mq");
                    //se il valore è 0
                    if(str_garage2.equals("0")){
                        str_garage2 = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_garage2);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else{
                        //se l'str_garage2_mq è diverso da 0
                        if(!str_garage2_mq.equals("0")){
                            //IL VALORE E' IL MQ
                            str_garage2 = str_garage2_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_garage2 = "Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_garage2 = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del boxauto
                    str_box_auto = dettaglioImmobileResidenziali.optString("box_auto");
                    //ESEGUO IL VALORE DEL BOX AUTO MQ
                    str_box_auto_mq = dettaglioImmobileResidenziali.optString("box_auto_mq");
                    //se il valore è 0
                    if(str_box_auto.equals("0")){
                        str_box_auto = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_box_auto);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else{
                        //se l'str_box_auto_mq è diverso da 0
                        if(!str_box_auto_mq.equals("0")){
                            //IL VALORE E' IL MQ
                            str_box_auto = str_box_auto_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_box_auto = "Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_box_auto = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del giardinocondo
                    str_giardino_condo = dettaglioImmobileResidenziali.optString("giardino_condominiale");
                   //ESEGUO IL VALORE DEL GIARDINO CONDOMINIALE MQ
                    str_giardino_condo_mq = dettaglioImmobileResidenziali.optString("giardino_condominiale_mq");
                    //se il valore è 0
                    if(str_giardino_condo.equals("0")){
                        str_giardino_condo = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_giardino_condominiale);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else{
                        //se giardino condo mq è diverso 0
                        if(!str_giardino_condo_mq.equals("0")){
                            //IL VALORE E' IL MQ
                            str_giardino_condo = str_giardino_condo_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_giardino_condo = "Si";
                        }
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_giardino_condo = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore dello giardinoprivato
                    str_giardino_priv = dettaglioImmobileResidenziali.optString("giardino_privato");
                    //ESEGUO IL VALORE DEL GIARDINO PRIVATOMQ
                    str_giardino_priv_mq = dettaglioImmobileResidenziali.optString("giardino_privato_mq");
                    //se il valore è 0
                    if(str_giardino_priv.equals("0")){
                        str_giardino_priv = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_giardino_privato);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else{
                        //se giardinopriv_mq è diverso da 0
                        if(!str_giardino_priv_mq.equals("0")){
                            //IL VALORE E' IL MQ
                            str_giardino_priv = str_giardino_priv_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_giardino_priv = "Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_giardino_priv = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del terreno
                    str_terreno = dettaglioImmobileResidenziali.optString("terreno");
                    //ESEGUO IL VALORE DEL TERRENOMQ
                    str_terreno_mq = dettaglioImmobileResidenziali.optString("terreno_mq");
                    //se il valore è 0
                    if(str_terreno.equals("0")){
                        str_terreno = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_terreno);
                                hideView(box_info);
                            }
                        });
                        //altrimenti
                    }else{
                        //se terreno_mq è diverso da 0
                        if(!str_terreno_mq.equals("0")){
                            //IL VALORE E' IL MQ
                            str_terreno = str_terreno_mq+" mq";
                            //altrimenti
                        }else{
                            //IL VALORE E' SI
                            str_terreno ="Si";
                        }

                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_terreno = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del piscina
                    str_piscina = dettaglioImmobileResidenziali.optString("piscina");
                    //se il valore è 0
                    if(str_piscina.equals("0")){
                        // The pool has no area: "0" removes the row, and any other raw value, ""
                        // included, is kept as read.
                        str_piscina = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_piscina);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_piscina = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del posti auto
                    str_posti_auto = dettaglioImmobileResidenziali.optString("posti_auto");
                    //se il valore è vuoto
                    if(str_posti_auto.equals("")){
                        // Parking spaces and outdoor spaces are text fields: only "" removes their
                        // rows.
                        str_posti_auto = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_posti_auto);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_posti_auto = "";
                }
                //---------------------------------------------------------------------------------------------------
                try{
                    //esegue la procedura di prendere il valore del spaziesterni
                    str_spazi_esterni = dettaglioImmobileResidenziali.optString("spazi_esterni");
                    //se il valore è vuoto
                    if(str_spazi_esterni.equals("")){
                        str_spazi_esterni = "";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                LinearLayout box_info = (LinearLayout) findViewById(R.id.linea_dati_spazi_esterni);
                                hideView(box_info);
                            }
                        });
                    }
                //se il valore corrisponde a null
                }catch (Exception e){
                    str_spazi_esterni = "";
                }
                //---------------------------------------------------------------------------------------------------
                //se le variabili corrispondono a vuoto
                if(str_spazi_esterni.equals("") && str_posti_auto.equals("") && str_piscina.equals("") && str_terreno.equals("") && str_giardino_priv.equals("") && str_giardino_condo.equals("") && str_box_auto.equals("") && str_garage1.equals("") && str_garage2.equals("")){
                    //impsoto il box invisibile
                    runOnUiThread(new Runnable() {
                        // The whole linea_altri_spazi section is hidden only when all nine strings
                        // checked above are empty. Example: garage1 "1" with garage1_mq "0"
                        // becomes "Si", which alone keeps the section visible even when every
                        // other entry is empty.
                        public void run() {
                            LinearLayout box_altri_spazi = (LinearLayout) findViewById(R.id.linea_altri_spazi);
                            box_altri_spazi.setVisibility(View.GONE);
                        }
                    });
                }
            //se il valore corrisponde a null
            }catch (Exception e){}


            // getJSONArray throws when images is missing or is not an array. The image section is
            // then hidden and lenImgs keeps its initial 0, so the loop below adds nothing. Any
            // exception from the residenziali block has already been swallowed by its empty catch.
            try{
                //prende il vettore delle immagini
                immaginiImmobile = dettaglioImmobile.getJSONArray("images");
                //prende la lunghezza dell'oggeto immagini_immobile
                lenImgs = immaginiImmobile.length();
            }  catch (JSONException e) {
                // The view is looked up on the worker thread, but its visibility is changed on the
                // UI thread.
                lineaImage = (LinearLayout) findViewById(R.id.linea_image);
                runOnUiThread(new Runnable() {
                    public void run() {
                        lineaImage.setVisibility(View.GONE);
                    }
                });
                e.printStackTrace();
            }
            // Each entry becomes a one-key map under "image", the key that the adapter in
            // onPostExecute binds to R.id.image. url_n counts the entries added. Example: three
            // URLs give three maps and url_n 3.
            for (int i = 0; i < lenImgs; i++) {
                try {
                    // Concatenating with "" turns each array entry into its string form, whatever
                    // JSON type it has.
                    String img_url = immaginiImmobile.get(i)+"";
                    Log.d("img_url",img_url);
                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    Log.d("PROVA","PROVA1");
                    map.put("image",img_url );
                    Log.d("PROVA","PROVA2");
                    // adding HashList to ArrayList
                    valoriLista.add(map);
                    Log.d("PROVA","PROVA3");
                    url_n++;
                    Log.d("PROVA","PROVA4");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("PROVA","PROVA5");
            // Called once, after all images are queued. onProgressUpdate then runs on the UI
            // thread, posted ahead of onPostExecute.
            publishProgress("Returning results");

            Log.d("PROVA","PROVA6");
            return null;
        }
        /**
         * Runs on the UI thread in response to the single publishProgress call, so the handler and
         * tick below are created once per run.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d("PROVA","PROVA7");
            super.onProgressUpdate(progress);
            Log.d("incremento_url",url_n+" - "+configVars.inc_lista_immobili);

            // Closes the loading dialog after a delay tied to the image count. The first tick runs
            // immediately, then one every 100 ms, until tempo equals url_n. Example: url_n 3 gives
            // ticks at 0, 100 and 200 ms, and the third closes the dialog. With url_n 0 the first
            // tick makes tempo 1, no tick matches, and onPostExecute closes the dialog instead.
            m_handler = new Handler();

            m_handlerTask = new Runnable()
            {
                @Override
                public void run() {

                    tempo=tempo+1;
                    // Equality is enough because tempo grows by one per tick and stops reposting
                    // once it reaches url_n.
                    if(url_n==tempo){

                        Log.d("incremento_fine","FINE");
                        pDialog.dismiss();
                    }
                    // The runnable posts itself again on every tick until the tick that closes the
                    // dialog.
                    if(tempo<url_n) m_handler.postDelayed(m_handlerTask, 100);
                }
            };
            // The first tick runs directly. Later ticks come from postDelayed on m_handler, which
            // was created on the UI thread.
            m_handlerTask.run();

        }

        /**
         * After completing background task Dismiss the progress dialog
         */
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after every removal posted from doInBackground, so the lookups
            // below see the layout with empty rows already taken out.
            Log.d("return_immo",id_json);
            immagine = (ImageView) findViewById(R.id.immagine);
            tipologia = (TextView) findViewById(R.id.tipologia);
            // Both tipologia views are written unconditionally, so an empty value clears them. The
            // guarded write further down repeats the first one.
            tipologia.setText(str_tipologia);
            tipologia_in = (TextView) findViewById(R.id.tipologia_in);
            tipologia_in.setText(str_tipologia);
            quartiere = (TextView) findViewById(R.id.quartiere);
            id_immobile = (TextView) findViewById(R.id.id_immobile);
            // The id shown is the one echoed by the response, not the one passed in the Intent.
            id_immobile.setText(id_json);
            riferimento = (TextView) findViewById(R.id.riferimento);
            // The reference is written unconditionally, so an empty value clears the view.
            riferimento.setText(str_riferimento);
            //SE IL QUARTIERE è VUOTO VADO AL COMUNE VALUE
            if(str_quartiere.equals("") || str_quartiere.equals(null)){str_quartiere = str_quartiere;}
            //SE IL QUARTIERE è VUOTO VADO ALLA FRAZIONE
            if(str_quartiere.equals("") || str_quartiere.equals(null)){str_quartiere = str_frazione;}
            //SE IL QUARTIERE è VUOTO VADO AL COMUNE
            if(str_quartiere.equals("") || str_quartiere.equals(null)){str_quartiere = str_comune;}
            //SE IL QUARTIERE è VUOTO VADO ALLA PROVINCIA
            if(str_quartiere.equals("") || str_quartiere.equals(null)){str_quartiere = str_provincia;}

            if(!str_desc_it.equals("") && !str_desc_it.equals(null)){
                desc_it = (TextView) findViewById(R.id.desc_it);
                desc_it.setText(str_desc_it);
            }
            // By now str_quartiere has fallen back from comune_value to frazione, then comune,
            // then provincia, taking the first non-empty one. Example: with comune_value and
            // frazione both empty and a comune name set, the view shows " a " followed by that
            // name. When all four are empty, the view keeps its layout text.
            if(!str_quartiere.equals("") && !str_quartiere.equals(null)){
                quartiere.setText(" a "+str_quartiere);
            }
            // Each block from here writes a field only when its string is non-empty. An empty
            // string means its row was removed by hideView or is otherwise left with its layout
            // text.
            if(!str_provincia.equals("") && !str_provincia.equals(null)){
                provincia = (TextView) findViewById(R.id.provincia);
                provincia.setText(str_provincia);
            }
            if(!str_comune.equals("") && !str_comune.equals(null)){
                comune = (TextView) findViewById(R.id.comune);
                comune.setText(str_comune);
            }
            if(!str_frazione.equals("") && !str_frazione.equals(null)){
                frazione = (TextView) findViewById(R.id.frazione);
                frazione.setText(str_frazione);
            }
            // prezzo already holds either the reserved-negotiation label or the amount with the
            // euro sign.
            if(!str_prezzo.equals("") && !str_prezzo.equals(null)){
                prezzo = (TextView) findViewById(R.id.prezzo);
                prezzo.setText(str_prezzo);
            }
            if(!str_categoria.equals("") && !str_categoria.equals(null)){
                categoria = (TextView) findViewById(R.id.categoria);
                categoria.setText(str_categoria);
            }
            if(!str_tipologia.equals("") && !str_tipologia.equals(null)){
                tipologia = (TextView) findViewById(R.id.tipologia);
                tipologia.setText(str_tipologia);
            }
            if(!str_contratto.equals("") && !str_contratto.equals(null)){
                contratto = (TextView) findViewById(R.id.contratto);
                contratto.setText(str_contratto);
            }
            Log.d("ARREDAXXX",str_arredamento);
            if(!str_arredamento.equals("") && !str_arredamento.equals(null)){
                arredamento = (TextView) findViewById(R.id.arredamento);
                arredamento.setText(str_arredamento);
            }
            if(!str_al_piano.equals("") && !str_al_piano.equals(null)){
                al_piano = (TextView) findViewById(R.id.al_piano);
                al_piano.setText(str_al_piano);
            }
            if(!str_n_piano.equals("") && !str_n_piano.equals(null)){
                n_piano = (TextView) findViewById(R.id.n_piano);
                n_piano.setText(str_n_piano);
            }
            if(!str_riscaldamento.equals("") && !str_riscaldamento.equals(null)){
                riscaldamento = (TextView) findViewById(R.id.riscaldamento);
                riscaldamento.setText(str_riscaldamento);
            }
            if(!str_climatizzatore.equals("") && !str_climatizzatore.equals(null) && !str_climatizzatore.equals("0")){
                climatizzazione = (TextView) findViewById(R.id.climatizzazione);
                climatizzazione.setText(str_climatizzatore);
            }
            if(!str_classe_energetica.equals("") && !str_classe_energetica.equals(null)){
                classe_energetica = (TextView) findViewById(R.id.classe_energetica);
                classe_energetica.setText(str_classe_energetica);
            }
            if(!str_stato.equals("") && !str_stato.equals(null) && !str_stato.equals("0")){
                stato = (TextView) findViewById(R.id.stato);
                stato.setText(str_stato);
            }
            if(!str_locali.equals("") && !str_locali.equals(null)){
                locali = (TextView) findViewById(R.id.locali);
                locali.setText(str_locali);
            }
            if(!str_superficie.equals("") && !str_superficie.equals(null) && !str_superficie.equals("0")){
                superficie = (TextView) findViewById(R.id.superficie);
                superficie.setText(str_superficie);
            }
            if(!str_superficie_commerciale.equals("") && !str_superficie_commerciale.equals(null) && !str_superficie_commerciale.equals("0")){
                superficie_comm = (TextView) findViewById(R.id.superficie_commerciale);
                superficie_comm.setText(str_superficie_commerciale);
            }
            // n_piani_immo is bound to the piani_totali view. Since its string was emptied in
            // doInBackground, this block does not write.
            if(!str_n_piani_immo.equals("") && !str_n_piani_immo.equals(null)){
                n_piani_immo = (TextView) findViewById(R.id.piani_totali);
                n_piani_immo.setText(str_n_piani_immo);
            }
            if(!str_anno.equals("") && !str_anno.equals(null)){
                anno = (TextView) findViewById(R.id.anno);
                anno.setText(str_anno);
            }
            if(!str_anno_rist.equals("") && !str_anno_rist.equals(null)){
                anno_rist = (TextView) findViewById(R.id.anno_ristrutturazione);
                anno_rist.setText(str_anno_rist);
            }
            // fotovoltaico holds either "Si" or the kW text by now.
            if(!str_fotovoltaico.equals("") && !str_fotovoltaico.equals(null)){
                fotovoltaico = (TextView) findViewById(R.id.fotovoltaico);
                fotovoltaico.setText(str_fotovoltaico);
            }
            if(!str_allarme.equals("") && !str_allarme.equals(null)){
                allarme = (TextView) findViewById(R.id.allarme);
                allarme.setText(str_allarme);
            }
            if(!str_balconi.equals("") && !str_balconi.equals(null)){
                balconi = (TextView) findViewById(R.id.balconi);
                balconi.setText(str_balconi);
            }
            if(!str_terrazzi.equals("") && !str_terrazzi.equals(null)){
                terrazzi = (TextView) findViewById(R.id.terrazzi);
                terrazzi.setText(str_terrazzi);
            }
            // ingresso holds either "Tradizionale" or "Indipendente" by now.
            if(!str_ingresso.equals("") && !str_ingresso.equals(null)){
                ingresso = (TextView) findViewById(R.id.ingresso);
                ingresso.setText(str_ingresso);
            }
            if(!str_camere.equals("") && !str_camere.equals(null)){
                camere = (TextView) findViewById(R.id.camere);
                camere.setText(str_camere);
            }
            //SE L'STR_MATRIMONIALI QUINDI CONTIENE QUALCOSA
            if(!str_matrimoniali.equals("") && !str_matrimoniali.equals(null)){
                //definisco matrimoniali
                matrimoniali = (TextView) findViewById(R.id.matrimoniali);
                //gli metto il valore di str_matrimoniali
                matrimoniali.setText(str_matrimoniali);
            }
            if(!str_doppie.equals("") && !str_doppie.equals(null)){
                doppie = (TextView) findViewById(R.id.doppie);
                doppie.setText(str_doppie);
            }
            if(!str_singole.equals("") && !str_singole.equals(null)){
                singole = (TextView) findViewById(R.id.singole);
                singole.setText(str_singole);
            }
            if(!str_bagni.equals("") && !str_bagni.equals(null)){
                bagni = (TextView) findViewById(R.id.bagni);
                bagni.setText(str_bagni);
            }
            if(!str_cucina.equals("") && !str_cucina.equals(null)){
                cucina = (TextView) findViewById(R.id.cucina);
                cucina.setText(str_cucina);
            }
            // The room and space strings from here carry either "Si" or the area with " mq", built
            // in doInBackground.
            if(!str_soggiorno.equals("") && !str_soggiorno.equals(null)){
                soggiorno = (TextView) findViewById(R.id.soggiorno);
                soggiorno.setText(str_soggiorno);
            }
            if(!str_sala.equals("") && !str_sala.equals(null)){
                sala = (TextView) findViewById(R.id.sala);
                sala.setText(str_sala);
            }
            if(!str_sala_pranzo.equals("") && !str_sala_pranzo.equals(null)){
                sala_pranzo = (TextView) findViewById(R.id.sala_pranzo);
                sala_pranzo.setText(str_sala_pranzo);
            }

            if(!str_studio.equals("") && !str_studio.equals(null)){
                studio = (TextView) findViewById(R.id.studio);
                studio.setText(str_studio);
            }
            if(!str_taverna.equals("") && !str_taverna.equals(null)){
                taverna = (TextView) findViewById(R.id.taverna);
                taverna.setText(str_taverna);
            }
            // The label is fixed: any non-empty raw value shows "Si".
            if(!str_ripostiglio.equals("") && !str_ripostiglio.equals(null)){
                ripostiglio = (TextView) findViewById(R.id.ripostiglio);
                ripostiglio.setText("Si");
            }
            if(!str_garage1.equals("") && !str_garage1.equals(null)){
                garage1 = (TextView) findViewById(R.id.garage1);
                garage1.setText(str_garage1);
            }
            if(!str_garage2.equals("") && !str_garage2.equals(null)){
                garage2 = (TextView) findViewById(R.id.garage2);
                garage2.setText(str_garage2);
            }
            if(!str_box_auto.equals("") && !str_box_auto.equals(null)){
                box_auto = (TextView) findViewById(R.id.box_auto);
                box_auto.setText(str_box_auto);
            }
            if(!str_giardino_condo.equals("") && !str_giardino_condo.equals(null)){
                giardino_condominiale = (TextView) findViewById(R.id.giardino_condominiale);
                giardino_condominiale.setText(str_giardino_condo);
            }
            if(!str_giardino_priv.equals("") && !str_giardino_priv.equals(null)){
                giardino_privato = (TextView) findViewById(R.id.giardino_privato);
                giardino_privato.setText(str_giardino_priv);
            }
            if(!str_terreno.equals("") && !str_terreno.equals(null)){
                terreno = (TextView) findViewById(R.id.terreno);
                terreno.setText(str_terreno);
            }
            if(!str_piscina.equals("") && !str_piscina.equals(null)){
                piscina = (TextView) findViewById(R.id.piscina);
                piscina.setText(str_piscina);
            }
            if(!str_posti_auto.equals("") && !str_posti_auto.equals(null)){
                posti_auto = (TextView) findViewById(R.id.posti_auto);
                posti_auto.setText(str_posti_auto);
            }
            if(!str_spazi_esterni.equals("") && !str_spazi_esterni.equals(null)){
                spazi_esterni = (TextView) findViewById(R.id.spazi_esterni);
                spazi_esterni.setText(str_spazi_esterni);
            }

            //DICHIARO L'ADATTATORE DI LISTA
            ListAdapter adapter = new imagesAdapter(
                    DettaglioImmobile.this, valoriLista,
                    R.layout.line_lista_immagini, new String[] { "image"}, new int[] {
                    R.id.image });

            // updating listview
            lista = (ListView) findViewById(R.id.lista);
            // imagesAdapter receives valoriLista with the key "image" mapped to R.id.image in
            // line_lista_immagini, so each row is bound from one map's image value.
            lista.setAdapter(adapter);

            ListAdapter listAdapter = lista.getAdapter();
            if (listAdapter == null) {
                // pre-condition
                return;
            }

            // Sizes the list to show every row at once. Each row is measured with the list's width
            // as upper bound and unlimited height, the heights are summed, 10 px is added, and one
            // divider is added between each pair of rows. Example: three 200 px rows with a 2 px
            // divider give 600 + 10 + 4 = 614. With no rows the divider term is negative, giving
            // 10 − 2 = 8.
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(lista.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // getView with a null convertView inflates a fresh row for each measurement.
                View listItem = listAdapter.getView(i, null, lista);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
            totalHeight+=10;
            // This local params shadows the request map field of the same name.
            ViewGroup.LayoutParams params = lista.getLayoutParams();
            params.height = totalHeight + (lista.getDividerHeight() * (listAdapter.getCount() - 1));
            lista.setLayoutParams(params);
            lista.requestLayout();
            // With no images, no tick closes the dialog, so it is closed here.
            if(lenImgs==0){pDialog.dismiss();}
        }
    }

    // hide child view
    private void hideView(View view) {
        // Removes the view from its parent, which must be a GridLayout or the cast throws.
        // Removing it, rather than setting it to GONE, takes the row out of the hierarchy, so
        // later lookups by id inside it return null.
        GridLayout gridLayout = (GridLayout) view.getParent();

        // The loop compares by identity, stops at the first match, and removes the child at that
        // index.
        for (int childCount = 0; childCount < gridLayout.getChildCount(); childCount++) {
            if (view == gridLayout.getChildAt(childCount)) {
                gridLayout.removeViewAt(childCount);
                break;
            }
        }
    }
}
